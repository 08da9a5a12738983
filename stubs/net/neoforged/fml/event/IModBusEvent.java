/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.fml.event;

/** Marks events that go on a mod's own bus. */
public interface IModBusEvent {}
