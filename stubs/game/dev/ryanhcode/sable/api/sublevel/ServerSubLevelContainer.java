/*
 * Stand-in for Sable's ServerSubLevelContainer (stubs/, not part of Sable Waves): the crafts of one
 * server level.
 */
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.ref.WeakReference;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {

    /** Weak: the container is the value of a weak-keyed map keyed by this level. */
    private final WeakReference<ServerLevel> level;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = new WeakReference<>(level);
    }

    /** Host side: only crafts of this level belong here. */
    @Override
    public void add(ServerSubLevel subLevel) {
        if (subLevel.getLevel() != level.get()) {
            throw new IllegalArgumentException("craft belongs to another level");
        }
        super.add(subLevel);
    }
}
