/*
 * Keeps a cached, deduplicated set of the animated sprites in Sodium's current render lists and
 * marks each of them active on every call. The set is rebuilt only when the sequence of lists or
 * any list or region version stamp changes. The static block resolves every reflective handle
 * once; if any lookup fails, or the sprite marker is not the expected implementation, `available`
 * stays false and `activate` always reports a fallback. `activate` must run on the render thread
 * and returns true only when it marked sprites itself. Hitting a size cap or an unexpected
 * exception disables an instance for good.
 */
package dev.vector.fabric;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.slf4j.LoggerFactory;

public final class SodiumSpriteCache {
    // A render list and its region, with the sprite versions seen when the cache was built.
    private record Input(Object list, Object region, long listVersion, long regionVersion) {
        /**
         * Casting to SpriteVersion holds because a build creates an Input only after checking that
         * both the list and the region implement it.
         */
        boolean current() {
            return ((SpriteVersion) list).vector$spriteVersion() == listVersion
                    && ((SpriteVersion) region).vector$spriteVersion() == regionVersion;
        }
    }

    /**
     * Read once from a system property; when set, every 256th successful activation recomputes the
     * union from scratch and compares it with the cache.
     */
    private static final boolean VERIFY = Boolean.getBoolean("vector.test.sodiumRgss");
    /**
     * More than 1024 lists or 8192 distinct sprites disables the instance permanently instead of
     * building an oversized cache.
     */
    private static final int MAX_REGIONS = 1024, MAX_SPRITES = 8192;
    /**
     * Each handle is adapted with asType to Object-typed parameters, so invokeExact can be called
     * with values whose static type is Object.
     */
    private static MethodHandle orderedIterator, lists, region, spritesIterator, hasNext, next, sprites, mark;
    private static boolean available;
    /**
     * Outcome tallies shared by all instances.
     */
    public static long hits, builds, fallbacks;

    static {
        try {
            var lookup = MethodHandles.lookup();
            var manager = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager");
            var ordered = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists");
            var list = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList");
            var area = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion");
            var iterator = Class.forName("net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator");
            var api = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
            // renderLists is not public, so it is made accessible and then read through a getter
            // handle.
            var field = manager.getDeclaredField("renderLists");
            field.setAccessible(true);
            orderedIterator = lookup.unreflect(ordered.getMethod("iterator", boolean.class)).asType(MethodType.methodType(Iterator.class, Object.class, boolean.class));
            lists = lookup.unreflectGetter(field).asType(MethodType.methodType(Object.class, Object.class));
            region = lookup.unreflect(list.getMethod("getRegion")).asType(MethodType.methodType(Object.class, Object.class));
            spritesIterator = lookup.unreflect(list.getMethod("sectionsWithSpritesIterator")).asType(MethodType.methodType(Object.class, Object.class));
            hasNext = lookup.unreflect(iterator.getMethod("hasNext")).asType(MethodType.methodType(boolean.class, Object.class));
            next = lookup.unreflect(iterator.getMethod("nextByteAsInt")).asType(MethodType.methodType(int.class, Object.class));
            sprites = lookup.unreflect(area.getMethod("getAnimatedSprites", int.class)).asType(MethodType.methodType(TextureAtlasSprite[].class, Object.class, int.class));
            var implementation = api.getField("INSTANCE").get(null);
            // Only this exact implementation class is accepted; anything else throws into the
            // catch below, so the cache stays off.
            if (!implementation.getClass().getName().equals("net.caffeinemc.mods.sodium.client.render.texture.SpriteUtilImpl")) throw new IllegalStateException("Unverified sprite marker");
            // Binding the instance leaves a handle that takes just the sprite.
            mark = lookup.unreflect(api.getMethod("markSpriteActive", TextureAtlasSprite.class)).bindTo(implementation);
            // Set last, so a failure at any earlier step leaves the cache unavailable.
            available = true;
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            LoggerFactory.getLogger("Vectors/SodiumSprites").warn("Sprite cache unavailable; retaining Sodium path", unsupported);
        }
    }

    /**
     * Lists seen at the last build, in iteration order, with their version stamps.
     */
    private Input[] inputs = new Input[0];
    private TextureAtlasSprite[] active = new TextureAtlasSprite[0];
    /**
     * Starts false, so the first call always builds, even if the list sequence is empty and would
     * match the empty inputs array.
     */
    private boolean initialized;
    private boolean disabled;
    /**
     * Only counted when VERIFY is set.
     */
    private long activations;

    private static Iterator<?> iterate(Object current) throws Throwable {
        return (Iterator<?>) orderedIterator.invokeExact(current, false);
    }

    public boolean activate(Object manager) {
        if (!available || disabled) {
            fallbacks++;
            return false;
        }
        RenderSystem.assertOnRenderThread();
        try {
            var current = lists.invokeExact(manager);
            // The cache is reusable only if the same lists appear in the same order with unchanged versions.
            boolean valid = initialized;
            int index = 0;
            var first = iterate(current);
            while (first.hasNext()) {
                var currentList = first.next();
                // Any difference in identity, position or version against the cached entry
                // invalidates it; indexing past the cached length is guarded by the first test.
                if (index >= inputs.length || inputs[index].list != currentList || !inputs[index].current()) valid = false;
                index++;
            }
            // Catches a sequence that grew or shrank: 3 cached lists and 4 current ones give index
            // 4 ≠ 3, so a rebuild happens.
            if (index != inputs.length) valid = false;
            if (!valid) {
                // Identity keys deduplicate sprites by reference, not by equals.
                var unique = new IdentityHashMap<TextureAtlasSprite, Boolean>();
                var observed = new ArrayList<Input>();
                var collected = iterate(current);
                while (collected.hasNext()) {
                    var currentList = collected.next();
                    var currentRegion = region.invokeExact(currentList);
                    // A list or region without version stamps cannot be checked later, so the call
                    // declines without caching anything.
                    if (!(currentList instanceof SpriteVersion listVersion) || !(currentRegion instanceof SpriteVersion regionVersion)) return false;
                    observed.add(new Input(currentList, currentRegion, listVersion.vector$spriteVersion(), regionVersion.vector$spriteVersion()));
                    // The check runs after adding, so the 1025th list trips it.
                    if (observed.size() > MAX_REGIONS) {
                        disabled = true;
                        fallbacks++;
                        return false;
                    }
                    var spriteSections = spritesIterator.invokeExact(currentList);
                    // A null iterator is treated as a list with no sprite sections.
                    if (spriteSections == null) continue;
                    while ((boolean) hasNext.invokeExact(spriteSections)) {
                        int section = (int) next.invokeExact(spriteSections);
                        var values = (TextureAtlasSprite[]) sprites.invokeExact(currentRegion, section);
                        if (values == null) continue;
                        for (var sprite : values) unique.put(sprite, Boolean.TRUE);
                        if (unique.size() > MAX_SPRITES) {
                            disabled = true;
                            fallbacks++;
                            return false;
                        }
                    }
                }
                // Versions changed while collecting, so the union may be inconsistent.
                for (var input : observed) if (!input.current()) { fallbacks++; return false; }
                // Cache state is replaced only after the version recheck passes, so a failed build
                // leaves the previous cache in place.
                inputs = observed.toArray(Input[]::new);
                active = unique.keySet().toArray(TextureAtlasSprite[]::new);
                initialized = true;
                builds++;
            } else {
                hits++;
            }
            // Sprites are marked on every successful call, whether the set came from the cache or
            // from a fresh build.
            for (var sprite : active) mark.invokeExact(sprite);
            if (VERIFY && ++activations % 256 == 0) {
                var expected = new IdentityHashMap<TextureAtlasSprite, Boolean>();
                var checked = iterate(current);
                while (checked.hasNext()) {
                    var currentList = checked.next();
                    var currentRegion = region.invokeExact(currentList);
                    var spriteSections = spritesIterator.invokeExact(currentList);
                    if (spriteSections == null) continue;
                    while ((boolean) hasNext.invokeExact(spriteSections)) {
                        int section = (int) next.invokeExact(spriteSections);
                        var values = (TextureAtlasSprite[]) sprites.invokeExact(currentRegion, section);
                        if (values != null) for (var sprite : values) expected.put(sprite, Boolean.TRUE);
                    }
                }
                // Because both sets hold unique sprites, equal sizes plus every cached sprite
                // being expected means the sets are equal.
                if (expected.size() != active.length) throw new AssertionError("Cached sprite union differs from Sodium's current visible data");
                for (var sprite : active) if (!expected.containsKey(sprite)) throw new AssertionError("Stale animated sprite in cache");
            }
            return true;
        } catch (Throwable failure) {
            // Errors, including the AssertionErrors from verification, propagate; any other
            // failure disables this instance and logs.
            if (failure instanceof Error error) throw error;
            disabled = true;
            fallbacks++;
            LoggerFactory.getLogger("Vectors/SodiumSprites").warn("Sprite cache disabled; retaining Sodium path", failure);
            return false;
        }
    }
}
