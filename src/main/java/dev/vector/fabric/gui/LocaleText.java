/*
 * Loads the en_us and tr_tr string tables from bundled JSON once, when the class initializes, and
 * resolves keys against the configured language. When that setting is "auto", the game's own
 * language code is used instead. A missing or unparsable table aborts initialization with
 * IllegalStateException, so later lookups can assume both tables are present.
 */
package dev.vector.fabric.gui;

import com.google.gson.reflect.TypeToken;

import dev.vector.core.ConfigManager;
import dev.vector.fabric.VectorClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class LocaleText {
    /**
     * Maps a language code to that language's key-to-text table; only the static block below
     * writes to it.
     */
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();
    static { for (String lang : List.of("en_us", "tr_tr")) try (InputStream in = LocaleText.class.getResourceAsStream("/assets/vectors/lang/" + lang + ".json")) { LANG.put(lang, ConfigManager.JSON.fromJson(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType())); } catch (Exception e) { throw new IllegalStateException("Missing Vectors localization " + lang, e); } }
    // Falls back to en_us for unknown languages and missing keys, then to the key itself.
    public static String text(String key) { String lang = VectorClient.INSTANCE.config().language; if (lang.equals("auto")) lang = Minecraft.getInstance().options.languageCode; return LANG.getOrDefault(lang, LANG.get("en_us")).getOrDefault(key, LANG.get("en_us").getOrDefault(key, key)); }
    /**
     * The component holds the already resolved string, so it keeps its text even if the language
     * setting changes afterward.
     */
    public static Component component(String key) { return Component.literal(text(key)); }
}
