/*
 * Asks an optional mod, through reflection, whether it takes over terrain rendering. The nested
 * Api holder is initialised on the first call to supported() or claimed(). That first call checks
 * once whether the mod is loaded and resolves its static no-argument boolean method. claimed()
 * returns false without the mod, true when the mod is loaded but the method can't be found, and
 * otherwise the method's own answer.
 */
package dev.vector.fabric.terrain;

import dev.vector.fabric.platform.PortPlatform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Bridge to Opal's {@code dev.opal.api.TerrainHandoffV1}.
 *
 * <p>Opal is a soft dependency, so its API is looked up reflectively at runtime and this class
 * never links against {@code dev.opal.api.*} directly.
 */
public final class OpalTerrainHandoff {

	private OpalTerrainHandoff() {
	}

	private static final class Api {

		static final boolean present = PortPlatform.isLoaded("opal");
		/**
		 * Declared after present because findClaim reads it during static initialisation; it stays
		 * null when the mod is absent or the lookup fails.
		 */
		static final MethodHandle claim = findClaim();

		private static MethodHandle findClaim() {
			if (!present) {
				return null;
			}
			try {
				// Passing false loads the class without running its static initialiser.
				Class<?> api = Class.forName("dev.opal.api.TerrainHandoffV1", false, OpalTerrainHandoff.class.getClassLoader());
				return MethodHandles.publicLookup().findStatic(api, "claimsTerrain", MethodType.methodType(boolean.class));
			} catch (ReflectiveOperationException | LinkageError ignored) {
				// Opal without the handoff class: no handle to call.
				return null;
			}
		}
	}

	/**
	 * Whether Opal's {@code claimsTerrain} handle could be resolved.
	 */
	static boolean supported() {
		return Api.claim != null;
	}

	static boolean claimed() {
		if (!Api.present) {
			return false;
		}
		if (!supported()) {
			// Opal is present but offers no handoff API: treat the terrain as claimed.
			return true;
		}
		try {
			// invokeExact needs the call site type to be exactly ()boolean, so the primitive cast
			// is required; a boxed result would throw WrongMethodTypeException.
			return (boolean) Api.claim.invokeExact();
		} catch (RuntimeException | Error e) {
			// Unchecked exceptions and errors pass through unchanged; only checked throwables are
			// wrapped.
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException("Opal terrain handoff failed", t);
		}
	}
}
