/*
 * Stores a password for user ada in a password store under a temporary folder, then runs
 * UTFPassman.main on that folder and user and expects one console line that shows the stored
 * password.
 */
package com.zallador.utf.profiler.session;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UTFPassmanTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void mainPrintsTheStoredPassword() throws Exception {
		String store = temp.getRoot().getPath();
		UTFPassman passman = new UTFPassman();
		passman.encrypt(passman.initPasswordManager(store, passman.getFilename()), "ada", "s3cret");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped for a buffer and restored in finally, so a failing main does not
		// leave the console redirected.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			UTFPassman.main(new String[] {store, "ada", "x"});
		} finally {
			System.setOut(console);
		}
		// The output is compared after trim, so the line ending that is printed does not matter.
		assertEquals("The password for user 'ada : s3cret", out.toString("UTF-8").trim());
	}
}
