/*
 * Checks that ConnectorHelper.getVersion builds its text from the manifest at the path in the
 * Version.MANIFEST_KEY property.
 */
package com.evvador.gbi.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvador.gbi.helper.ConnectorHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {

	@Test
	void getVersionReadsTheManifestNamedByTheProperty(@TempDir File folder) throws Exception {
		File manifest = new File(folder, "MANIFEST.MF");
		Files.writeString(manifest.toPath(), "Manifest-Version: 1.0\nImplementation-Title: Connector\n"
				+ "Implementation-Version: 2.5\nBuild-Number: 14\n");
		System.setProperty(Version.MANIFEST_KEY, manifest.getPath());
		try {
			// Built from Implementation-Title, Implementation-Version and Build-Number, and it
			// ends with a trailing space.
			assertEquals("Connector v2.5 build<14> ", ConnectorHelper.getVersion());
		} finally {
			// Cleared even on failure so that other tests use the default manifest.
			System.clearProperty(Version.MANIFEST_KEY);
		}
	}
}
