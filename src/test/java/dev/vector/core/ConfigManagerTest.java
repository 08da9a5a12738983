/*
 * Tests the config manager against real files in a JUnit temporary directory. Each test opens a
 * ConfigManager on a path inside a try-with-resources block, then checks the file on disk, the
 * loaded config and the manager's error string. The tests cover creating and reloading a config,
 * files written with an older or newer schema, exporting and importing a profile (including broken
 * input), and copying legacy files before the first load.
 */
package dev.vector.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
	@TempDir Path dir;

	@Test
	void createsSavesAndReloads() throws Exception {
		Path file = dir.resolve("vectors.json");
		// The file must exist right after the constructor. The second manager proves that set
		// wrote particleBudget 500 to disk and left error empty.
		try (ConfigManager m = new ConfigManager(file)) {
			assertTrue(Files.exists(file));
			VectorConfig c = m.get();
			c.particleBudget = 500;
			m.set(c);
		}
		try (ConfigManager m = new ConfigManager(file)) {
			assertEquals(500, m.get().particleBudget);
			assertEquals("", m.error);
		}
	}

	@Test
	void olderSchemaIsBackedUpAndNormalized() throws Exception {
		Path file = dir.resolve("vectors.json");
		// With schema 0, the test expects targetFps raised from 20 to 30, the unknown profile
		// reset to balanced, schemaVersion moved to SCHEMA, and a backup named with the
		// vectors.json.backup- prefix.
		Files.writeString(file, "{\"schemaVersion\":0,\"targetFps\":20,\"profile\":\"nope\"}");
		try (ConfigManager m = new ConfigManager(file)) {
			assertEquals(30, m.get().targetFps);
			assertEquals("balanced", m.get().profile);
			assertEquals(VectorConfig.SCHEMA, m.get().schemaVersion);
		}
		try (var files = Files.list(dir)) {
			assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("vectors.json.backup-")));
		}
	}

	@Test
	void newerSchemaKeepsFileAndReportsError() throws Exception {
		Path file = dir.resolve("vectors.json");
		String text = "{\"schemaVersion\":99}";
		Files.writeString(file, text);
		try (ConfigManager m = new ConfigManager(file)) {
			assertFalse(m.error.isEmpty());
			// The file's text must come back unchanged.
			assertEquals(text, Files.readString(file));
		}
	}

	@Test
	void exportThenImportAndBrokenImport() throws Exception {
		try (ConfigManager m = new ConfigManager(dir.resolve("vectors.json"))) {
			VectorConfig c = ConfigManager.copy(m.get());
			c.applyProfile("performance");
			Path profile = dir.resolve("vectors/profile.json");
			m.exportFile(profile, c).get();
			// Compares both configs as serialized JSON, so every field must survive the round
			// trip.
			assertEquals(ConfigManager.JSON.toJson(c), ConfigManager.JSON.toJson(m.importFile(profile).get()));
			Files.writeString(profile, "{broken");
			// Both broken JSON and a missing file surface as ExecutionException from the future's
			// get.
			assertThrows(ExecutionException.class, () -> m.importFile(profile).get());
			assertThrows(ExecutionException.class, () -> m.importFile(dir.resolve("missing.json")).get());
		}
		assertThrows(IllegalArgumentException.class, () -> ConfigManager.parse(""));
	}

	@Test
	void legacyFilesAreCopiedWithoutOverwriting() throws Exception {
		Files.writeString(dir.resolve("vector.json"), "{\"particleBudget\":77}");
		Files.createDirectories(dir.resolve("vector/benchmarks"));
		Files.writeString(dir.resolve("vector/profile.json"), "p");
		Files.writeString(dir.resolve("vector/previous-settings.json"), "old");
		Files.createDirectories(dir.resolve("vectors"));
		Files.writeString(dir.resolve("vectors/previous-settings.json"), "new");
		// Writes 25 reports named 1000 to 1024. Only 20 may be copied, and 1004 must not be among
		// them.
		for (int i = 0; i < 25; i++) Files.writeString(dir.resolve("vector/benchmarks/" + (1000 + i) + ".json"), "{}");
		LegacyConfigMigration.copy(dir);
		assertEquals("p", Files.readString(dir.resolve("vectors/profile.json")));
		assertEquals("new", Files.readString(dir.resolve("vectors/previous-settings.json")));
		assertTrue(Files.exists(dir.resolve("vector.json")));
		try (var reports = Files.list(dir.resolve("vectors/benchmarks"))) {
			assertEquals(20, reports.count());
		}
		assertFalse(Files.exists(dir.resolve("vectors/benchmarks/1004.json")));
		try (ConfigManager m = new ConfigManager(dir.resolve("vectors.json"))) {
			// The particleBudget of 77 from the legacy vector.json must reach the new config.
			assertEquals(77, m.get().particleBudget);
		}
	}
}
