/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.preprocessor;

import java.util.List;

/** Expands a shader source; this stand-in resolves no imports and returns the source as one part. */
public class GlslPreprocessor {
    public List<String> m_166461_(String source) { return List.of(source); }
}
