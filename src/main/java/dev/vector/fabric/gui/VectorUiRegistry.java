/*
 * Process-wide store of extra pages and of page extensions keyed by page id, held in concurrent
 * collections. Registering a page whose id already exists replaces the old page and moves it to
 * the end of the list. Extensions pile up in registration order with no deduplication, null
 * arguments are ignored, and clear empties both stores.
 */
package dev.vector.fabric.gui;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class VectorUiRegistry {
    public static final int API_VERSION = 2;
    private static final List<VectorPage> CUSTOM_PAGES = new CopyOnWriteArrayList<>();
    private static final Map<String, List<Consumer<VectorPageBuilder>>> PAGE_EXTENSIONS = new ConcurrentHashMap<>();

    private VectorUiRegistry() {}

    public static void registerPage(VectorPage page) {
        if (page != null) {
            CUSTOM_PAGES.removeIf(existing -> existing.id().equals(page.id()));
            CUSTOM_PAGES.add(page);
        }
    }

    public static void extendPage(String pageId, Consumer<VectorPageBuilder> extension) {
        if (pageId != null && extension != null) {
            PAGE_EXTENSIONS.computeIfAbsent(pageId, k -> new CopyOnWriteArrayList<>()).add(extension);
        }
    }

    public static List<VectorPage> getCustomPages() {
        // This is a read-only view of the live list, so later registrations show through it.
        return Collections.unmodifiableList(CUSTOM_PAGES);
    }

    public static List<Consumer<VectorPageBuilder>> getExtensions(String pageId) {
        // An unknown id yields an immutable empty list.
        return PAGE_EXTENSIONS.getOrDefault(pageId, List.of());
    }

    public static void clear() {
        CUSTOM_PAGES.clear();
        PAGE_EXTENSIONS.clear();
    }
}
