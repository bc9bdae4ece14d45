/*
 * Stand-in for Sable's SubLevelContainer (stubs/, not part of Sable Waves): the crafts of one level.
 */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {

    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final List<SubLevel> subLevels = new ArrayList<>();

    protected SubLevelContainer() {
    }

    /**
     * The level's container, made on first use: a {@link ServerSubLevelContainer} for a server
     * level, null for any other level.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        if (!(level instanceof ServerLevel)) {
            return null;
        }
        synchronized (CONTAINERS) {
            return (T) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer((ServerLevel) l));
        }
    }

    /** The crafts not yet removed, as a copy; removed ones are dropped here. */
    public List<SubLevel> getAllSubLevels() {
        synchronized (subLevels) {
            subLevels.removeIf(SubLevel::isRemoved);
            return new ArrayList<>(subLevels);
        }
    }

    /** Host side: adds a craft of this container's level. */
    public void add(ServerSubLevel subLevel) {
        if (subLevel.isRemoved()) {
            throw new IllegalArgumentException("craft already removed");
        }
        synchronized (subLevels) {
            if (!subLevels.contains(subLevel)) {
                subLevels.add(subLevel);
            }
        }
    }
}
