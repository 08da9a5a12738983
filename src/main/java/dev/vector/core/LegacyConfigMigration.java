/*
 * Copies vector.json to vectors.json, two files from vector into vectors, and up to twenty
 * benchmark JSON reports. It never overwrites a target that already exists and never deletes a
 * source.
 */
package dev.vector.core;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Copies legacy local JSON files into Vectors' directory without deleting the originals. */
public final class LegacyConfigMigration {
	private LegacyConfigMigration() {}

	public static void copy(Path configRoot) throws IOException {
		copyIfAbsent(configRoot.resolve("vector.json"), configRoot.resolve("vectors.json"));
		for (String name : new String[] {"profile.json", "previous-settings.json"})
			copyIfAbsent(configRoot.resolve("vector").resolve(name), configRoot.resolve("vectors").resolve(name));

		Path reports = configRoot.resolve("vector/benchmarks");
		// If this is not a real directory, a symbolic link included, only the main files above are
		// copied.
		if (!Files.isDirectory(reports, LinkOption.NOFOLLOW_LINKS)) return;
		List<Path> latest;
		try (Stream<Path> paths = Files.list(reports)) {
			// Reverse name order keeps the twenty names that sort last.
			latest = paths.filter(p -> p.getFileName().toString().endsWith(".json"))
					.sorted(Comparator.reverseOrder())
					.limit(20)
					.collect(Collectors.toList());
		}
		for (Path source : latest)
			copyIfAbsent(source, configRoot.resolve("vectors/benchmarks").resolve(source.getFileName()));
	}

	private static void copyIfAbsent(Path source, Path target) throws IOException {
		// Skips sources that are not regular files, sources that are symbolic links, and targets
		// that already exist; sources over one megabyte are skipped next.
		if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return;
		if (Files.size(source) > 1024L * 1024L) return;
		Files.createDirectories(target.getParent());
		try {
			// Catching this covers a target created between the check and the copy, which leaves
			// that file untouched.
			Files.copy(source, target);
		} catch (FileAlreadyExistsException ignored) {
		}
	}
}
