/*
 * Checks that each named profile writes its own values into a VectorConfig, and that validate
 * clamps out-of-range fields and rejects a schema newer than SCHEMA.
 */
package dev.vector.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VectorConfigTest {
	@Test
	void profilesApplyTheirValues() {
		VectorConfig c = new VectorConfig();
		c.adaptive = true;
		c.applyProfile("performance");
		assertFalse(c.adaptive);
		assertEquals(64, c.passiveDistance);
		assertEquals(100, c.particleBudget);
		assertTrue(c.reduceExpensive);
		c.applyProfile("quality");
		assertEquals(1000, c.particleBudget);
		c.applyProfile("precision");
		assertFalse(c.entities || c.particles || c.weather || c.blockEntities);
		assertEquals(0, c.chunkWorkers);
		// With the four module switches off, enabledModules still counts one.
		assertEquals(1, c.enabledModules());
		c.particleBudget = 5;
		// The custom profile leaves the existing values alone.
		c.applyProfile("custom");
		assertEquals(5, c.particleBudget);
		// An unrecognised profile name falls back to balanced and its values.
		c.applyProfile("unknown");
		assertEquals("balanced", c.profile);
		assertEquals(240, c.particleBudget);
	}

	@Test
	void validateClampsAndRefusesNewerSchema() {
		VectorConfig c = new VectorConfig();
		c.targetFps = 0;
		c.minQuality = 80;
		c.maxQuality = 60;
		c.language = "de_de";
		// A targetFps of 0 is kept, maxQuality is raised to match minQuality, and an unsupported
		// language becomes "auto".
		c.validate();
		assertEquals(0, c.targetFps);
		assertEquals(80, c.maxQuality);
		assertEquals("auto", c.language);
		c.schemaVersion = VectorConfig.SCHEMA + 1;
		assertThrows(IllegalArgumentException.class, c::validate);
	}
}
