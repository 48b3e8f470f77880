// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelResource (host program; see README).
package net.minecraft.world.level.storage;

/** A file or folder inside a world's save folder. */
public class LevelResource {
    /** The world's level data: a small key=value text file here, where vanilla writes NBT. */
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
