package com.qualevio.ulit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes in the wild carry slightly broken JSON, such as a comma right before a closing } or ].
 */
public class SafeJSONReader {
	/**
	 * Parses the text; when org.json rejects it, drops each comma that stands right before a closing
	 * } or ] and parses once more. Text that still is no JSON object throws JSONException.
	 */
	public static JSONObject readJSONSafely(String str) throws JSONException {
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			return new JSONObject(str.replaceAll(",\\s*([}\\]])", "$1"));
		}
	}
}
