// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (host program; see README).
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.phys.AABB;

/** The level as the client sees it: the integrated server's level, its entities and queued light updates. */
public class ClientLevel extends Level {
    private final ServerLevel serverLevel;
    private final ClientChunkCache chunkSource;
    private final DimensionSpecialEffects effects;
    private final List<Entity> entities = new ArrayList<>();
    /** The entities again, by the section they were added in (the stand-in does not move them between sections). */
    private final EntitySectionStorage<Entity> sections = new EntitySectionStorage<>(Entity.class);
    /** lightUpdateQueue */
    private final Deque<Runnable> f_194122_ = new ArrayDeque<>();

    public ClientLevel(ServerLevel serverLevel, long biomeZoomSeed) {
        super(serverLevel.m_46472_(), serverLevel.m_6042_(), biomeZoomSeed);
        this.serverLevel = serverLevel;
        // What the server's login and spawn packets would tell the client.
        setDayTime(serverLevel.getDayTime());
        setDefaultSpawnPos(serverLevel.m_220360_());
        this.chunkSource = new ClientChunkCache(this, serverLevel.m_7726_());
        // The effects are chosen by dimension id here. Vanilla chooses them from the dimension
        // type's effects setting.
        this.effects = switch (serverLevel.m_46472_().m_135782_().m_135815_()) {
            case "the_nether" -> new DimensionSpecialEffects.NetherEffects();
            case "the_end" -> new DimensionSpecialEffects.EndEffects();
            default -> new DimensionSpecialEffects.OverworldEffects();
        };
    }

    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public Holder<Biome> m_203675_(int quartX, int quartY, int quartZ) {
        // Biomes are read from the server level, not from the client's chunks as vanilla does.
        return serverLevel.m_203675_(quartX, quartY, quartZ);
    }

    public DimensionSpecialEffects m_104583_() {
        return effects;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
        sections.getOrCreateSection(SectionPos.m_123209_(SectionPos.m_175552_(entity.m_20185_()),
                SectionPos.m_175552_(entity.m_20186_()), SectionPos.m_175552_(entity.m_20189_()))).add(entity);
    }

    /** getEntitiesOfClass: the entities of the type whose box meets the box, found through the entity sections. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        sections.getEntities(type, box, entity -> {
            found.add(entity);
            return AbortableIterationConsumer.Continuation.CONTINUE;
        });
        return found;
    }

    public Iterable<Entity> m_104735_() {
        return entities;
    }

    public int m_104813_() {
        return entities.size();
    }

    /** Queues work to run when the client applies light updates, as chunk packets do. */
    public void queueLightUpdate(Runnable update) {
        f_194122_.add(update);
    }

    /** Runs a share of the queued light updates: a tenth (at least ten) of a short queue, all of a long one. */
    public void m_194141_() {
        int size = f_194122_.size();
        int budget = size < 1000 ? Math.max(10, size / 10) : size;
        for (int i = 0; i < budget; i++) {
            Runnable update = f_194122_.poll();
            if (update == null) {
                break;
            }
            update.run();
        }
    }
}
