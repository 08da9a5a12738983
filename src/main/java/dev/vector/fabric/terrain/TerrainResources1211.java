/*
 * Decides whether the resource provider serves unmodified copies of one shader program's files and
 * of the two shared includes. Each file is SHA-256 hashed and its hex text compared with a fixed
 * table. The requested name may carry the minecraft namespace; any other namespace is rejected.
 * The first missing file, mismatch or exception returns false, so true means every checked file
 * matched.
 */
package dev.vector.fabric.terrain;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Checks whether the terrain shaders supplied by the resource provider are the stock ones,
 * by comparing SHA-256 hashes against a fixed table. Any missing resource or read error
 * counts as not stock.
 */
public final class TerrainResources1211 {

    /**
     * Keys are paths in the minecraft namespace; values are lowercase hex digests, the form
     * HexFormat.of() produces. Map.ofEntries gives no fixed iteration order, so which mismatch is
     * found first can vary, though the result does not.
     */
    private static final Map<String, String> HASHES = Map.ofEntries(
            Map.entry("shaders/core/rendertype_solid.json", "d13f06a4aa24e2f733b942fb972bd695978200a2a1abd27d82789c8cc1a79eb2"),
            Map.entry("shaders/core/rendertype_solid.vsh", "865a29f399b813997a20fadaa4789752bed2894035ae2a89beaf69446594d7d9"),
            Map.entry("shaders/core/rendertype_solid.fsh", "4f021fe50a473bd97147051654eb8e154ff9ea32352ae8b259189ac3d5d3f20d"),
            Map.entry("shaders/core/rendertype_cutout_mipped.json", "0b136a2a4cc46e6fccf66ae98bcb755b13af87d7e246df2b0fcc7f5a8fbf5a47"),
            Map.entry("shaders/core/rendertype_cutout_mipped.vsh", "865a29f399b813997a20fadaa4789752bed2894035ae2a89beaf69446594d7d9"),
            Map.entry("shaders/core/rendertype_cutout_mipped.fsh", "da3f3ac6d79621790dbc719ca831bce5e59f22866a30ba9ab5fd50cc95378ee6"),
            Map.entry("shaders/core/rendertype_cutout.json", "5843536c1d33f14a38344fb1d97ed300e9ee9a4cf9c39497495ee1f47b9aaf95"),
            Map.entry("shaders/core/rendertype_cutout.vsh", "865a29f399b813997a20fadaa4789752bed2894035ae2a89beaf69446594d7d9"),
            Map.entry("shaders/core/rendertype_cutout.fsh", "cf5c77e372bb61e00b64ef142d280460d8ce49d177fd4262cccd903d9f4b07d4"),
            Map.entry("shaders/core/rendertype_translucent.json", "d305c7ced70612d9b1cc9a844bd2334a221410a9480df4e341c1397d007bf2cd"),
            Map.entry("shaders/core/rendertype_translucent.vsh", "865a29f399b813997a20fadaa4789752bed2894035ae2a89beaf69446594d7d9"),
            Map.entry("shaders/core/rendertype_translucent.fsh", "4f021fe50a473bd97147051654eb8e154ff9ea32352ae8b259189ac3d5d3f20d"),
            Map.entry("shaders/include/light.glsl", "de5cc7083938a7eb72b571df4b90ce947b1ac2d2eb37498406207f3548032d3d"),
            Map.entry("shaders/include/fog.glsl", "c599820ddec8e4019a43e6720b02d3e7c7e6dbc97aa50df76340bd2001c12647"));

    /**
     * Whether the shader {@code requested} (optionally prefixed with the {@code minecraft}
     * namespace) and the shared includes all match the stock hashes.
     */
    public static boolean stock(final ResourceProvider provider, String requested) {
        // "minecraft:rendertype_solid" becomes "rendertype_solid", "other:rendertype_solid"
        // returns false, and a name without a colon is used as is.
        int colon = requested.indexOf(':');
        if (colon >= 0) {
            if (!requested.substring(0, colon).equals("minecraft")) {
                return false;
            }
            requested = requested.substring(colon + 1);
        }
        // the requested shader's json must be one of the known programs
        if (!HASHES.containsKey("shaders/core/" + requested + ".json")) {
            return false;
        }
        try {
            for (final var entry : HASHES.entrySet()) {
                // check only the requested shader's own files and the shared includes
                if (entry.getKey().startsWith("shaders/core/") && !entry.getKey().startsWith("shaders/core/" + requested + ".")) {
                    continue;
                }
                final Optional<Resource> resource = provider.m_213713_(
                        new ResourceLocation("minecraft", entry.getKey()));
                // A file the provider does not have counts as not stock.
                if (resource.isEmpty()) {
                    return false;
                }
                // try-with-resources closes the stream even on the early return.
                try (final InputStream stream = resource.get().m_215507_()) {
                    // Reads the whole file into memory before hashing.
                    final String found = HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
                    if (!entry.getValue().equals(found)) {
                        return false; // modified file
                    }
                }
            }
            return true;
        } catch (final Exception unreadable) {
            return false;
        }
    }
}
