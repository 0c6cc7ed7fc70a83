/*
 * Checks the order in which GlacierClient's constructor validates its settings file. A missing
 * file gives READ_FILE_ERROR. Then username, password, scope and service.version are checked in
 * that order, and the first empty one is reported by its own ErrorMessage text, even when later
 * keys are empty too.
 */
package com.ralvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.config.ErrorMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlacierClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsAreCheckedInOrder() throws Exception {
		assertEquals(ErrorMessage.READ_FILE_ERROR, startError(new File(tmp.getRoot(), "missing.properties")));
		String[] keys = { "token.username", "token.password", "token.scope", "service.version" };
		String[] messages = { ErrorMessage.USER_NAME_EMPTY, ErrorMessage.PWD_IS_EMPTY, ErrorMessage.SCOPE,
				ErrorMessage.VERSION };
		for (int i = 0; i < keys.length; i++) {
			// This key and the ones checked after it are left empty.
			StringBuilder settings = new StringBuilder();
			for (int j = 0; j < keys.length; j++) {
				// For i = 2 the file holds username=x, password=x, scope= and version=, so the
				// scope message is expected although version is also empty.
				settings.append(keys[j]).append('=').append(j < i ? "x" : "").append('\n');
			}
			// A fresh temporary file per round keeps one round's settings from leaking into the
			// next.
			File file = tmp.newFile();
			Files.write(file.toPath(), settings.toString().getBytes("UTF-8"));
			assertEquals(messages[i], startError(file));
		}
	}

	/**
	 * Returns the constructor's exception message; a constructor that returns normally fails the
	 * test.
	 */
	private static String startError(File settings) {
		try {
			new GlacierClient(settings.getPath(), null, "tag", "settings");
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail("no error");
		return null;
	}
}
