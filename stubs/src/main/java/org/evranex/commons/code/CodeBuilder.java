// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.code;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Collects source code line by line (one tab per indent level) and writes it to a file.
 */
public class CodeBuilder {

	private StringBuilder code = new StringBuilder();

	public CodeBuilder() {
	}

	public void ln(String line) {
		ln(0, line);
	}

	public void ln(int tab, String line) {
		for (int i = 0; i < tab; i++) {
			code.append('\t');
		}
		code.append(line).append('\n');
	}

	/**
	 * Replaces each key of replace in the text by its value, creates the parent folders and writes
	 * the text as UTF-8, overwriting an existing file.
	 */
	public void wirteToFile(File file, Map<String, String> replace) {
		String text = code.toString();
		if (replace != null) {
			for (Map.Entry<String, String> e : replace.entrySet()) {
				text = text.replace(e.getKey(), e.getValue());
			}
		}
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) dir.mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
