/*
 * Checks that readJSONSafely still throws JSONException when its one retry, after dropping commas,
 * leaves text that is no JSON object.
 */
package com.qualevio.ulit;

import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeJSONReaderTest {
	@Test
	public void textThatIsNoJsonObjectThrows() {
		assertThrows(JSONException.class, () -> SafeJSONReader.readJSONSafely("[1,2,]"));
		// The single replace removes only the comma before }, leaving {"a":1,} with a trailing
		// comma still in place.
		assertThrows(JSONException.class, () -> SafeJSONReader.readJSONSafely("{\"a\":1,,}"));
	}
}
