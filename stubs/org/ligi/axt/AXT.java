package org.ligi.axt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the AXT helper library, which no registry serves: only AXT.at(File).readToString(),
 * as PKPass calls it.
 */
public class AXT {
	public static FileAXT at(File file) {
		return new FileAXT(file);
	}

	public static class FileAXT {
		private final File file;

		FileAXT(File file) {
			this.file = file;
		}

		/** Reads the whole file as UTF-8 text; a missing file throws FileNotFoundException. */
		public String readToString() throws IOException {
			try (FileInputStream in = new FileInputStream(file)) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}
}
