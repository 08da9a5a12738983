/*
 * Collects and flags animated atlas sprites. A per-thread capture set gathers the animated sprites
 * passed to record between beginCompile and endCompile, and endCompile returns them as an array
 * that callers can later re-flag with markAllActive. record, markActive and the mark-all methods
 * set a per-sprite active flag through the SpriteExt hooks, which consumeActive then queries.
 */
package dev.vector.fabric.terrain;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class AnimatedSprite1211 {
    /**
     * Shared zero-length result, also used as the toArray type template, so endCompile allocates
     * nothing when nothing was captured.
     */
    public static final TextureAtlasSprite[] EMPTY = new TextureAtlasSprite[0];
    /**
     * Null outside a begin/end pair on the current thread, in which case record still flags the
     * sprite but captures nothing.
     */
    private static final ThreadLocal<ReferenceOpenHashSet<TextureAtlasSprite>> LOCAL_CAPTURE = new ThreadLocal<>();

    /**
     * Every TextureAtlasSprite handed to this class is cast to this interface, so a sprite that
     * does not implement it throws ClassCastException.
     */
    public interface SpriteExt {
        boolean vector$isAnimated();

        boolean vector$markActive();

        boolean vector$consumeActive();
    }

    public static final class SpriteSet extends ReferenceOpenHashSet<TextureAtlasSprite> {
        public SpriteSet(int expected) {
            super(expected);
        }

        public void markAll() {
            // Walks fastutil's backing key array directly instead of using an iterator; null slots
            // are empty buckets and are skipped. Unlike markActive, no isAnimated check is made
            // here.
            Object[] k = this.key;
            int n = k.length;
            while (n-- != 0) {
                Object s = k[n];
                if (s != null) ((SpriteExt) s).vector$markActive();
            }
        }
    }

    private AnimatedSprite1211() {
    }

    public static void beginCompile() {
        ReferenceOpenHashSet<TextureAtlasSprite> set = LOCAL_CAPTURE.get();
        if (set != null) {
            // Reached only when beginCompile runs again before endCompile; the earlier capture is
            // discarded.
            set.clear();
        } else {
            LOCAL_CAPTURE.set(new ReferenceOpenHashSet<>(8));
        }
    }

    public static TextureAtlasSprite[] endCompile() {
        ReferenceOpenHashSet<TextureAtlasSprite> set = LOCAL_CAPTURE.get();
        // Removed before returning, so afterwards record on this thread captures nothing until the
        // next beginCompile.
        LOCAL_CAPTURE.remove();
        if (set == null || set.isEmpty()) return EMPTY;
        return set.toArray(EMPTY);
    }

    public static void record(TextureAtlasSprite sprite) {
        if (sprite == null) return;
        SpriteExt ext = (SpriteExt) sprite;
        // Non-animated sprites are neither flagged nor captured, so a capture holds only animated
        // sprites, with duplicates collapsed by identity.
        if (!ext.vector$isAnimated()) return;
        ext.vector$markActive();
        ReferenceOpenHashSet<TextureAtlasSprite> set = LOCAL_CAPTURE.get();
        if (set != null) set.add(sprite);
    }

    public static void markActive(TextureAtlasSprite sprite) {
        if (sprite != null) {
            SpriteExt ext = (SpriteExt) sprite;
            if (ext.vector$isAnimated()) ext.vector$markActive();
        }
    }

    public static void markAllActive(TextureAtlasSprite[] sprites) {
        if (sprites == null || sprites.length == 0) return;
        for (TextureAtlasSprite s : sprites) {
            if (s != null) ((SpriteExt) s).vector$markActive();
        }
    }

    public static void markAllActive(SpriteSet sprites) {
        if (sprites != null) sprites.markAll();
    }

    public static boolean consumeActive(TextureAtlasSprite sprite) {
        if (sprite == null) return false;
        return ((SpriteExt) sprite).vector$consumeActive();
    }

}
