/*
 * Wraps a JSON config store for VectorConfig and copies the store's error text into a volatile
 * field after opening, on every get and on every set. On load, a file with an older schema is
 * first copied to a timestamped backup, and then validate normalizes the config. The remaining
 * methods hand file import, export and report I/O to the store.
 */
package dev.vector.core;

import com.google.gson.Gson;

import dev.libliblib.config.JsonConfigStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

public final class ConfigManager implements AutoCloseable {
	public static final Gson JSON = JsonConfigStore.GSON;

	private final JsonConfigStore<VectorConfig> store;
	public volatile String error = "";

	public ConfigManager(Path path) {
		store = JsonConfigStore.open(path, VectorConfig.class, VectorConfig::new, c -> {
			if (c.schemaVersion < VectorConfig.SCHEMA) try {
				// A failed backup is ignored so loading continues; validate can still throw for a
				// newer schema.
				if (Files.exists(path)) Files.copy(path, path.resolveSibling(path.getFileName() + ".backup-" + System.currentTimeMillis()), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {}
			c.validate();
		});
		error = store.error();
	}

	public VectorConfig get() {
		error = store.error();
		return store.get();
	}

	/**
	 * Makes a deep copy by round-tripping through Gson, so the result shares no objects with the
	 * argument.
	 */
	public static VectorConfig copy(VectorConfig c) { return JSON.fromJson(JSON.toJson(c), VectorConfig.class); }

	public void set(VectorConfig c) {
		store.set(c);
		error = store.error();
	}

	public static VectorConfig parse(String text) {
		VectorConfig c = JSON.fromJson(text, VectorConfig.class);
		// Gson yields null for empty text, and that case is turned into an exception here.
		if (c == null) throw new IllegalArgumentException("Empty configuration");
		return c;
	}

	public static void write(Path p, String s) throws IOException { JsonConfigStore.writeAtomic(p, s); }
	public static String read(Path p) throws IOException { return JsonConfigStore.readText(p); }

	public CompletableFuture<VectorConfig> importFile(Path p) { return store.importFile(p); }

	public CompletableFuture<Void> exportFile(Path p, VectorConfig c) { return store.exportFile(p, c); }

	public CompletableFuture<Void> writeReport(Path p, Object report) { return store.writeObject(p, report); }

	public <T> CompletableFuture<T> readObject(Path p, Class<T> type) { return store.readObject(p, type); }

	@Override public void close() { store.close(); }
}
