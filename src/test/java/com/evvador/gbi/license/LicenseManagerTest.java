/*
 * Writes malformed licence files into a temporary folder and checks that
 * LicenseManager.verifyLicense refuses each one with the expected LicenseException class and
 * message. Every case after the missing-file case shares the limits section and changes only the
 * [Spazio] rows.
 */
package com.evvador.gbi.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Only refusals: no valid licence is made here.
 */
class LicenseManagerTest {

	/**
	 * Common limits section; its Feature entry matches the feature name that every verifyLicense
	 * call asks for.
	 */
	private static final String LIMITS = "[Licence Limits]\nProduct=Connector\nExpiration=2999-12-31\nFeature=on\n";
	/**
	 * Written after a two-character prefix to form the first control-key row.
	 */
	private static final String GUID = "00112233445566778899AABBCCDDEEFF";

	@TempDir
	File folder;

	/**
	 * Overwrites licence.lic with the content and returns the thrown exception so that the caller
	 * can check its class and message.
	 */
	private LicenseException refusal(String content) throws Exception {
		File licence = new File(folder, "licence.lic");
		Files.writeString(licence.toPath(), content);
		return assertThrows(LicenseException.class,
				() -> LicenseManager.getInstance().verifyLicense(licence, "Feature"));
	}

	@Test
	void refusesAMissingFile() {
		LicenseException e = assertThrows(LicenseException.class,
				() -> LicenseManager.getInstance().verifyLicense(new File(folder, "none.lic"), "Feature"));
		// Compares the exact class: a missing file yields the base LicenseException, not a
		// subclass.
		assertEquals(LicenseException.class, e.getClass());
	}

	@Test
	void refusesTooFewControlKeyRows() throws Exception {
		// Only one control-key row is present, and the message quotes the count found.
		LicenseException e = refusal(LIMITS + "[Spazio]\n01" + GUID + "\n");
		assertEquals(LicenseInvalidException.class, e.getClass());
		assertTrue(e.getMessage().contains("found: '1'"), e.getMessage());
	}

	@Test
	void refusesAControlKeyWithAWrongPrefix() throws Exception {
		// Two rows are present, but the first one starts with 02, and the message quotes that
		// prefix.
		LicenseException e = refusal(LIMITS + "[Spazio]\n02" + GUID + "\n0000\n");
		assertEquals(LicenseInvalidException.class, e.getClass());
		assertTrue(e.getMessage().contains("found: '02'"), e.getMessage());
	}

	@Test
	void refusesACorruptedImprint() throws Exception {
		// With prefix 01 and two rows the earlier checks pass, so the refusal comes from the
		// imprint check as LicenseCorruptedException.
		assertEquals(LicenseCorruptedException.class, refusal(LIMITS + "[Spazio]\n01" + GUID + "\n0000\n").getClass());
		// an imprint shorter than the lines it covers
		assertEquals(LicenseCorruptedException.class, refusal(LIMITS + "[Spazio]\n01" + GUID + "\n\n").getClass());
	}
}
