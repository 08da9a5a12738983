/*
 * Platform hooks: the installed mod map, an environment string and a way to notify the user.
 */
package dev.vector.core;

import java.util.Map;

public interface VectorPlatform {
	Map<String, String> installedMods();
	String environment();
	void notifyUser(String message);
}
