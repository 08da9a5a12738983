/* Stand-in for the Fabric loader's / API's class (a host, served to the mod at run time): only the members the mod calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
