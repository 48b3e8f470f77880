// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (host program; see README).
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens and creates singleplayer worlds in the saves folder: reads or writes the level data, makes
 * the overworld and the integrated server, and has the client join it. The registries a world is
 * made from (vanilla's data packs) are the few biomes and the normal world preset below.
 */
public class WorldOpenFlows {
    private static final Logger LOGGER = LogManager.getLogger();
    /** The overworld's dimension type: blocks from y -64 up to 319, sky light, a moving sun. */
    private static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, -64, 384);

    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** loadLevel: opens the world saved in {@code saves/<levelId>/}; a failure is logged and nothing opens. */
    public void m_233133_(Screen lastScreen, String levelId) {
        // lastScreen is never used here. Vanilla goes back to it when loading is cancelled or
        // fails.
        Path dir = levelSource.getBaseDir().resolve(levelId);
        try {
            PrimaryLevelData data = PrimaryLevelData.read(dir.resolve(LevelResource.LEVEL_DATA_FILE.getId()));
            // This is always the normal preset's dimensions. Vanilla reads the world's own
            // dimensions from its saved level data.
            WorldDimensions dimensions = registries().m_175515_(Registries.f_256729_)
                    .m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_();
            open(dir, data, dimensions, false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load world {}", levelId, e);
        }
    }

    /** createFreshLevel: makes the world's folder and level data, with a spawn on low land near the origin, and opens it. */
    public void m_233157_(String levelId, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
        Path dir = levelSource.getBaseDir().resolve(levelId);
        try {
            Files.createDirectories(dir);
            open(dir, new PrimaryLevelData(settings, options), dimensions.apply(registries()), true);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to create world {}", levelId, e);
        }
    }

    private void open(Path dir, PrimaryLevelData data, WorldDimensions dimensions, boolean fresh) {
        long seed = data.options().seed();
        Climate.Sampler sampler = new Climate.Sampler(seed);
        // The overworld's router refers to its registered continents and erosion functions by holder.
        RandomState random = new RandomState(sampler, new NoiseRouter(
                new DensityFunctions.HolderHolder(Holder.direct(new DensityFunctions.Noise(sampler::continentalness))),
                new DensityFunctions.HolderHolder(Holder.direct(new DensityFunctions.Noise(sampler::erosion)))));
        ChunkGenerator generator = dimensions.overworldGenerator();
        ServerLevel overworld = new ServerLevel(Level.f_46428_, dimensions.overworldType(), generator, random, seed);
        if (fresh) {
            data.setSpawn(findSpawn(generator, random, overworld));
        }
        overworld.setDefaultSpawnPos(data.spawn());
        overworld.setDayTime(data.dayTime());
        IntegratedServer server = new IntegratedServer(dir, data, overworld);
        if (fresh) {
            server.saveLevelData();
        }
        LOGGER.info("Opening world {} (seed {}, spawn {} {} {})", dir.getFileName(), seed,
                data.spawn().m_123341_(), data.spawn().m_123342_(), data.spawn().m_123343_());
        minecraft.doWorldLoad(server, overworld, seed);
    }

    /**
     * The first column of low land (dry, at most 32 blocks above the sea) on square rings of
     * 16-block steps around the origin, else the origin.
     */
    private static BlockPos findSpawn(ChunkGenerator generator, RandomState random, LevelHeightAccessor level) {
        for (int r = 0; r <= 64; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = dx * 16 + 8, z = dz * 16 + 8;
                    int y = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    if (y > generator.m_6337_() && y <= generator.m_6337_() + 32) return new BlockPos(x, y, z);
                }
            }
        }
        return new BlockPos(8, generator.m_214096_(8, 8, Heightmap.Types.MOTION_BLOCKING, level, random), 8);
    }

    /** The registries the stand-in's worlds are made from: the biomes, and the normal world preset. */
    private static RegistryAccess registries() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biome(biomes, Biomes.f_48202_, 0.8F, 0x78A7FF, 0x91BD59, 0x77AB2F);
        biome(biomes, Biomes.FOREST, 0.7F, 0x79A6FF, 0x79C05A, 0x59AE30, BiomeTags.f_207611_);
        biome(biomes, Biomes.f_48149_, 0.6F, 0x7AA5FF, 0x88BB67, 0x6BA941, BiomeTags.f_207611_);
        biome(biomes, Biomes.TAIGA, 0.25F, 0x7DA3FF, 0x86B783, 0x68A464, BiomeTags.f_207609_);
        biome(biomes, Biomes.f_48203_, 2.0F, 0x6EB1FF, 0xBFB755, 0xAEA42A);
        biome(biomes, Biomes.OCEAN, 0.5F, 0x7BA4FF, 0x8EB971, 0x71A74D, BiomeTags.f_207604_);
        biome(biomes, Biomes.DEEP_OCEAN, 0.5F, 0x7BA4FF, 0x8EB971, 0x71A74D, BiomeTags.f_207604_, BiomeTags.f_207603_);
        biome(biomes, Biomes.f_186759_, 1.0F, 0x76A8FF, 0x9ABE4B, 0x82AC1E);
        biome(biomes, Biomes.f_186757_, -0.7F, 0x859DFF, 0x60A17B, 0x60A17B);
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.f_256729_);
        presets.register(WorldPresets.f_226437_, new WorldPreset(OVERWORLD, new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(biomes))));
        return new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, presets));
    }

    @SafeVarargs
    private static void biome(MappedRegistry<Biome> biomes, ResourceKey<Biome> key, float temperature, int sky, int grass, int foliage, TagKey<Biome>... tags) {
        biomes.register(key, new Biome(temperature, 0xC0D8FF, 0x3F76E4, sky, grass, foliage)).bindTags(List.of(tags));
    }
}
