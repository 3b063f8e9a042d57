/*
 * Runs RSA's command-line entry point for key generation, encryption and decryption, and checks
 * the round trip through key files in a temporary folder.
 */
package com.briravex.utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class RSATest {
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	/**
	 * Runs one of RSA's commands and returns what it printed.
	 */
	private static String run(String... args) {
		// System.out is swapped for a buffer and restored in finally, even if main throws, so
		// later output goes to the console again.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RSA.main(args);
		} finally {
			System.setOut(out);
		}
		// Trimmed so surrounding whitespace, such as a line end, does not enter the comparisons.
		return printed.toString().trim();
	}

	@Test
	public void genrsaKeysEncryptWithThePublicHalfAndDecryptWithThePrivateOne() {
		String public_key = new File(iFolder.getRoot(), "public.key").getPath(), private_key = new File(iFolder.getRoot(), "private.key").getPath();
		// Writes a key pair to the two paths, the public key first.
		run("genrsa", public_key, private_key);
		String encrypted = run("encrypt", public_key, "someone@example.com");
		// The printed ciphertext differs from the input, and decrypting it with the private key
		// gives the input back.
		assertNotEquals("someone@example.com", encrypted);
		assertEquals("someone@example.com", run("decrypt", private_key, encrypted));
	}
}
