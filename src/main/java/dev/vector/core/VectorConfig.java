/*
 * Holds all user settings as public mutable fields with defaults, serialized to JSON by the config
 * manager. validate refuses a newer schema, stamps the current one, and forces each string onto an
 * allowed value and each number into its range. applyProfile rewrites a group of fields for a
 * named preset, and enabledModules counts the feature groups that are on.
 */
package dev.vector.core;

public final class VectorConfig {
	public static final int SCHEMA = 1;
	public int schemaVersion = SCHEMA;
	public String profile = "balanced";
	public String theme = "dark";
	public String accent = "gray";
	public String language = "auto";

	public boolean hiddenChests = true;
	public boolean chunkScheduling = true;
	public boolean diagnostics = false;

	public boolean terrainBatches = true;
	public boolean nvidiaSynchronousSubmission = false;
	public boolean ditherMobs = false;
	public boolean rgssSkipZeroContribution = true;
	public boolean sodiumSpriteCache = true;
	/**
	 * Defaults to two fewer than the processor count, but never below 2; 8 processors give 6.
	 */
	public int chunkWorkers = Math.max(2, Runtime.getRuntime().availableProcessors() - 2);

	public boolean entities = true;
	public boolean blockEntities = true;
	public boolean particles = true;
	public boolean weather = true;
	public int passiveDistance = 96;
	public int hostileDistance = 128;
	public int itemDistance = 48;
	public int decorativeDistance = 64;
	public int chestDistance = 96;
	public int signDistance = 64;
	public int bannerDistance = 64;
	public int particleBudget = 240;
	public int particleDistance = 64;
	public int weatherDensity = 85;
	public int weatherDistance = 10;
	public int weatherParticleDensity = 85;
	public boolean reduceExpensive = false;

	public boolean adaptive = false;
	public boolean autoRenderDistance = false;
	public int targetFps = 60;
	public int minQuality = 50;
	public int maxQuality = 100;
	public int minRenderDistance = 6;

	public int historySeconds = 30;
	public int benchmarkSeconds = 30;
	public boolean graphAverage = true;
	public boolean graphPercentile = true;

	public boolean animations = true;
	public boolean debug = false;

	public boolean overlay = false;
	public boolean overlayBackground = true;
	public boolean overlayHideScreens = true;
	public boolean overlayFps = true;
	public boolean overlayFrameTime = true;
	public boolean overlayAverage = false;
	public boolean overlayLow = false;
	public boolean overlayMemory = false;
	public boolean overlayProfile = true;
	public int overlayPosition = 0;
	public int overlayOpacity = 75;
	public int overlayScale = 100;

	public void validate() {
		// A file from a newer schema is refused rather than downgraded; an older one is stamped as
		// current.
		if (schemaVersion > SCHEMA) throw new IllegalArgumentException("Configuration is from a newer Vectors version");
		schemaVersion = SCHEMA;
		profile = choice(profile, "balanced", "performance", "quality", "precision", "custom");
		theme = choice(theme, "dark", "light");
		accent = choice(accent, "gray", "silver");
		language = choice(language, "auto", "en_us", "tr_tr");
		passiveDistance = clamp(passiveDistance, 16, 256);
		hostileDistance = clamp(hostileDistance, 32, 256);
		itemDistance = clamp(itemDistance, 16, 256);
		decorativeDistance = clamp(decorativeDistance, 16, 256);
		chestDistance = clamp(chestDistance, 16, 256);
		signDistance = clamp(signDistance, 16, 256);
		bannerDistance = clamp(bannerDistance, 16, 256);
		particleBudget = clamp(particleBudget, 10, 2000);
		particleDistance = clamp(particleDistance, 16, 256);
		weatherDensity = clamp(weatherDensity, 0, 100);
		weatherDistance = clamp(weatherDistance, 2, 16);
		weatherParticleDensity = clamp(weatherParticleDensity, 0, 100);
		// Zero is kept, and AdaptiveController treats it like adaptive off; any other value is
		// held to 30 to 360, so 20 becomes 30.
		targetFps = targetFps == 0 ? 0 : clamp(targetFps, 30, 360);
		minQuality = clamp(minQuality, 25, 100);
		// Clamped after minQuality so the upper bound never falls below the lower one; a min of 80
		// with a max of 60 gives a max of 80.
		maxQuality = clamp(maxQuality, minQuality, 100);
		minRenderDistance = clamp(minRenderDistance, 2, 32);
		historySeconds = clamp(historySeconds, 5, 120);
		// The upper limit is at least 32 even on machines with fewer processors, and 0 is allowed.
		chunkWorkers = clamp(chunkWorkers, 0, Math.max(32, Runtime.getRuntime().availableProcessors()));
		benchmarkSeconds = clamp(benchmarkSeconds, 15, 600);
		overlayPosition = clamp(overlayPosition, 0, 3);
		overlayOpacity = clamp(overlayOpacity, 0, 100);
		overlayScale = clamp(overlayScale, 50, 200);
	}

	public static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

	/**
	 * An unknown or null value falls back to the first choice, so the first entry acts as the
	 * default.
	 */
	private static String choice(String v, String... choices) {
		for (String c : choices) if (c.equals(v)) return v;
		return choices[0];
	}

	/**
	 * An unknown name resolves to balanced. custom only records the name, while the other presets
	 * turn hiddenChests on and turn adaptive and auto render distance off.
	 */
	public void applyProfile(String name) {
		VectorConfig defaults = new VectorConfig();
		profile = choice(name, "balanced", "performance", "quality", "precision", "custom");
		if (profile.equals("custom")) return;
		hiddenChests = true;
		autoRenderDistance = adaptive = false;
		if (profile.equals("precision")) {
			// precision switches off all four feature groups and sets chunk workers to 0, leaving
			// the distances unchanged.
			weather = particles = blockEntities = entities = false;
			reduceExpensive = false;
			chunkWorkers = 0;
			return;
		}
		terrainBatches = true;
		weather = particles = blockEntities = entities = true;
		// Indexes the three-entry arrays below: performance is 0, balanced 1, quality 2.
		int mode = profile.equals("performance") ? 0 : profile.equals("quality") ? 2 : 1;
		int cpus = Runtime.getRuntime().availableProcessors();
		// performance uses the processor count minus two and the other presets use half of it,
		// each at least 2; with 12 processors that is 10 or 6.
		chunkWorkers = mode == 0 ? Math.max(2, cpus - 2) : Math.max(2, cpus / 2);
		passiveDistance = new int[] {64, 96, 192}[mode];
		hostileDistance = new int[] {96, 128, 192}[mode];
		itemDistance = new int[] {32, 48, 128}[mode];
		decorativeDistance = new int[] {48, 64, 128}[mode];
		chestDistance = new int[] {64, 96, 192}[mode];
		signDistance = bannerDistance = new int[] {48, 64, 128}[mode];
		// The balanced entry reuses the field default of 240 from a fresh instance.
		particleBudget = new int[] {100, defaults.particleBudget, 1000}[mode];
		particleDistance = new int[] {48, 64, 128}[mode];
		weatherDensity = weatherParticleDensity = new int[] {50, 85, 100}[mode];
		weatherDistance = new int[] {6, 10, 16}[mode];
		reduceExpensive = mode == 0;
	}

	public int enabledModules() {
		// hiddenChests alone counts toward the block entity group, so the result ranges from 0 to
		// 4.
		return (entities ? 1 : 0) + (blockEntities || hiddenChests ? 1 : 0)
				+ (particles ? 1 : 0) + (weather ? 1 : 0);
	}
}
