/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12), simulationDistance = new OptionInstance<>(12),
            framerateLimit = new OptionInstance<>(120), cloudRange = new OptionInstance<>(128), weatherRadius = new OptionInstance<>(10),
            chunkSectionFadeInTime = new OptionInstance<>(1);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true), entityShadows = new OptionInstance<>(true),
            ambientOcclusion = new OptionInstance<>(true);
    private final OptionInstance<String> graphicsPreset = new OptionInstance<>("fancy"), cloudStatus = new OptionInstance<>("fancy"),
            particles = new OptionInstance<>("all");
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>(1.0);
    /** How many times the options were written, as the game writes options.txt. */
    public int saves;

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<String> graphicsPreset() { return graphicsPreset; }
    public OptionInstance<String> cloudStatus() { return cloudStatus; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<String> particles() { return particles; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Integer> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }
    /**
     * Writes no file in this stub and only counts the call in saves, unlike the game, where save
     * writes the current option values to disk.
     */
    public void save() { saves++; }
}
