/* Stand-in for the game's data-fixer library (served by the game's own repository, not Maven Central): only the members the mod calls. */
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
