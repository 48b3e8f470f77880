/*
 * Exercises, inside the game class loader, the altered behaviour of several game classes in one
 * sequence. The steps cover the mipmap colour fill of transparent sprite texels, frame uploads of
 * an animated sprite that happen only when it was marked drawn, live typed views of a
 * class-instance multimap, and NoiseChunk's memo of shared density holders. A last step checks
 * that the level's section-based entity box queries agree with a plain scan. The client is created
 * first; the entity check also needs the world loaded just before it.
 */
package dev.refine;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;

import dev.refine.interfaces.SpriteContentsMixed;
import dev.refine.mixin.texture.image.NativeImageAccessor;
import dev.refine.refine.core.DensityMemoVisitor;
import dev.refine.render.texture.AnimatedSprites;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;

import org.lwjgl.system.MemoryUtil;

/** Runs inside the launcher's game class loader for launch.MixinHostTest, on the mixed-in stand-ins. */
public final class MixinHostProbe {
    /**
     * Box and its subclass Crate make a two-level chain, so a Box query must also return crates
     * while a Crate query returns only crates.
     */
    static class Box extends Entity {
        Box(Level level) {
            super(level, 0.5F, 0.5F, 0.25F);
        }
    }

    static class Crate extends Box {
        Crate(Level level) {
            super(level);
        }
    }

    /**
     * Builds sprite contents from raw ABGR texels: the image height is the texel count divided by
     * width, and each texel is written into the image's native memory 4 bytes apart. Frames are
     * frameWidth by 1, so width 2 with frameWidth 1 gives two frames.
     */
    private static SpriteContents sprite(String name, int frameWidth, int width, int... abgr) {
        NativeImage image = new NativeImage(width, abgr.length / width, false);
        long pixels = ((NativeImageAccessor) image).getPixels();
        for (int i = 0; i < abgr.length; i++) MemoryUtil.memPutInt(pixels + i * 4L, abgr[i]);
        return new SpriteContents(new ResourceLocation("minecraft", name), new FrameSize(frameWidth, 1), image,
                new AnimationMetadataSection(), null);
    }

    public static void run(Path dir) {
        Minecraft mc = new Minecraft(dir.toFile(), 64, 64);

        // Built with mipmaps on (4), a sprite's alpha-0 texels take the weighted mean colour; leaves keep theirs.
        int[] texels = {0xFF0000FF, 0x55FF0000, 0x00FFFFFF, 0x00123456};
        NativeImage stone = sprite("block/stone", 4, 4, texels).getOriginalImage();
        // Texels 0 and 1 stay as they are. The alpha-0 ones get the alpha-weighted mean in linear
        // light: red 1.0 at weight 255 against 0 at weight 85 gives 0.75, stored as sRGB 0xE1, and
        // blue gives 0.25, stored as 0x89, with alpha kept at 0.
        assertArrayEquals(new int[]{0xFF0000FF, 0x55FF0000, 0x008900E1, 0x008900E1},
                new int[]{stone.m_84985_(0, 0), stone.m_84985_(1, 0), stone.m_84985_(2, 0), stone.m_84985_(3, 0)});
        // The leaves sprite is left alone, so its transparent texel keeps the original white.
        assertEquals(0x00FFFFFF, sprite("block/oak_leaves", 4, 4, texels).getOriginalImage().m_84985_(2, 0));

        // A two-frame sprite uploads its next frame only once something marked it drawn; the mark is used up.
        SpriteContents water = sprite("block/water_still", 1, 2, 0xFF0000FF, 0xFFFF0000);
        SpriteTicker ticker = water.m_246786_();
        SpriteContentsMixed animated = (SpriteContentsMixed) water;
        assertTrue(animated.refine$hasAnimation());
        ticker.tickAndUpload(0, 0);
        animated.refine$markActive();
        // The first tick had no mark and was skipped; this one follows the mark and uploads.
        ticker.tickAndUpload(0, 0);
        // The mark was consumed by the tick before, so this tick is skipped again.
        ticker.tickAndUpload(0, 0);
        // These exact totals rely on the static counters starting from zero in this run.
        assertEquals(1, AnimatedSprites.uploadedTicks);
        assertEquals(2, AnimatedSprites.skippedTicks);

        // Typed lookups keep one live view per type.
        ClassInstanceMultiMap<Entity> map = new ClassInstanceMultiMap<>(Entity.class);
        Collection<Crate> crates = map.m_13533_(Crate.class);
        map.m_13533_(Box.class);
        // Asking for Box in between does not replace the Crate view; the same collection object
        // comes back.
        assertSame(crates, map.m_13533_(Crate.class));
        Crate crate = new Crate(null);
        map.add(crate);
        // The view obtained before the add is live, so it now holds the crate.
        assertEquals(List.of(crate), List.copyOf(crates));
        // A type outside the map's base class is rejected; the raw cast only gets String past the
        // generic bound.
        assertThrows(IllegalArgumentException.class, () -> map.m_13533_((Class) String.class));

        // A NoiseChunk maps a holder that two router terms share once; with the memo suspended, once per term.
        int[] mapped = new int[1];
        // One function in one holder, used for both router terms; each mapping visit counts into
        // mapped.
        DensityFunction shared = new DensityFunctions.HolderHolder(Holder.direct(new DensityFunction() {
            public double compute(int x, int z) {
                return 0.0;
            }

            public DensityFunction m_207456_(Visitor visitor) {
                mapped[0]++;
                return visitor.m_214017_(this);
            }
        }));
        RandomState state = new RandomState(null, new NoiseRouter(shared, shared));
        new NoiseChunk(state);
        // Both terms reach the same holder, which the memo maps a single time.
        assertEquals(1, mapped[0]);
        DensityMemoVisitor.SUSPENDED.set(Boolean.TRUE);
        new NoiseChunk(state);
        DensityMemoVisitor.SUSPENDED.set(Boolean.FALSE);
        // With the memo suspended the second chunk maps the holder once per term, two more visits,
        // for 3 in total.
        assertEquals(3, mapped[0]);

        // The level's box queries walk the entity sections and find what a plain scan of all entities finds.
        mc.m_231466_().m_233157_("probe", new LevelSettings("probe", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(1L, false, false),
                regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        // The world loaded above gives the client the level the entities are added to.
        ClientLevel level = mc.f_91073_;
        // Fixed seed, so the 300 entities and 40 query boxes are the same on every run and a
        // failure reproduces.
        Random random = new Random(3);
        for (int i = 0; i < 300; i++) {
            Box box = random.nextBoolean() ? new Box(level) : new Crate(level);
            // Each coordinate lies in -80..79, spread over many sections.
            box.m_6034_(random.nextInt(160) - 80, random.nextInt(160) - 80, random.nextInt(160) - 80);
            level.addEntity(box);
        }
        for (int i = 0; i < 40; i++) {
            // The box half-size r is 1..30, so queries range from inside one section to across
            // several.
            double x = random.nextInt(160) - 80, y = random.nextInt(160) - 80, z = random.nextInt(160) - 80, r = 1 + random.nextInt(30);
            AABB area = new AABB(x - r, y - r, z - r, x + r, y + r, z + r);
            for (Class<? extends Entity> type : List.of(Entity.class, Box.class, Crate.class)) {
                List<Entity> plain = new ArrayList<>();
                // Reference result: every entity of the level, filtered by class and bounding-box
                // intersection, in the level's iteration order.
                for (Entity e : level.m_104735_()) if (type.isInstance(e) && e.m_20191_().intersects(area)) plain.add(e);
                List<Entity> found = new ArrayList<>(level.getEntitiesOfClass(type, area));
                // Only the found list is sorted by id, so the comparison expects the plain scan to
                // come out in ascending id order too.
                found.sort(Comparator.comparingInt(Entity::m_19879_));
                assertEquals(plain, found);
            }
        }
    }
}
