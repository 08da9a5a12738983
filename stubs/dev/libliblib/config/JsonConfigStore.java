/*
 * Stand-in for the helper library's JSON config store (the library is served by no registry): a
 * small working replacement. It loads a JSON file into an object (creating it with defaults when
 * absent), keeps the current value, saves it atomically on set, and runs file import, export and
 * object I/O on one background thread. Failures are kept as readable error text.
 */
package dev.libliblib.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class JsonConfigStore<T> implements AutoCloseable {
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path path;
	private final Class<T> type;
	private final Consumer<T> validator;
	private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Config IO");
		t.setDaemon(true);
		return t;
	});
	private volatile T value;
	private volatile String error = "";

	private JsonConfigStore(Path path, Class<T> type, Consumer<T> validator) {
		this.path = path;
		this.type = type;
		this.validator = validator;
	}

	/** Loads path, or the factory's defaults when it is absent or unreadable, and writes the result back. */
	public static <T> JsonConfigStore<T> open(Path path, Class<T> type, Supplier<T> factory, Consumer<T> validator) {
		JsonConfigStore<T> store = new JsonConfigStore<>(path, type, validator);
		T loaded = null;
		if (Files.exists(path)) try {
			loaded = store.parse(readText(path));
		} catch (IOException | RuntimeException e) {
			store.error = "Could not read " + path.getFileName() + ": " + e.getMessage();
		}
		if (loaded == null) {
			loaded = factory.get();
			validator.accept(loaded);
		}
		store.value = loaded;
		if (store.error.isEmpty()) store.save(loaded);
		return store;
	}

	public String error() { return error; }

	public T get() { return value; }

	public void set(T c) {
		value = c;
		save(c);
	}

	private void save(T c) {
		try {
			writeAtomic(path, GSON.toJson(c));
			error = "";
		} catch (IOException e) {
			error = "Could not save " + path.getFileName() + ": " + e.getMessage();
		}
	}

	private T parse(String text) {
		T c = GSON.fromJson(text, type);
		if (c == null) throw new IllegalArgumentException("Empty configuration");
		validator.accept(c);
		return c;
	}

	public static void writeAtomic(Path p, String s) throws IOException {
		Path parent = p.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		Path temp = Files.createTempFile(parent, p.getFileName().toString(), ".tmp");
		try {
			Files.writeString(temp, s, StandardCharsets.UTF_8);
			Files.move(temp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	public static String readText(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

	public CompletableFuture<T> importFile(Path p) { return CompletableFuture.supplyAsync(() -> parse(uncheckedRead(p)), io); }

	public CompletableFuture<Void> exportFile(Path p, T c) { return writeObject(p, c); }

	public CompletableFuture<Void> writeObject(Path p, Object o) {
		String text = GSON.toJson(o);
		return CompletableFuture.runAsync(() -> {
			try {
				writeAtomic(p, text);
			} catch (IOException e) {
				throw new IllegalStateException("Could not write " + p.getFileName() + ": " + e.getMessage(), e);
			}
		}, io);
	}

	public <R> CompletableFuture<R> readObject(Path p, Class<R> kind) {
		return CompletableFuture.supplyAsync(() -> {
			R r = GSON.fromJson(uncheckedRead(p), kind);
			if (r == null) throw new IllegalArgumentException("Empty file " + p.getFileName());
			return r;
		}, io);
	}

	private static String uncheckedRead(Path p) {
		try {
			return readText(p);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + p.getFileName() + ": " + e.getMessage(), e);
		}
	}

	@Override public void close() { io.shutdown(); }
}
