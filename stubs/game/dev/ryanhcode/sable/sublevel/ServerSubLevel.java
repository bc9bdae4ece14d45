/*
 * Stand-in for Sable's ServerSubLevel (stubs/, not part of Sable Waves): a craft on the server side,
 * with its level and mass.
 */
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.lang.ref.WeakReference;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {

    /** Weak, so the per-level container map can still let an unloaded level go. */
    private final WeakReference<ServerLevel> level;
    private final MassData massTracker;

    public ServerSubLevel(ServerLevel level, Plot plot, Pose3d pose, MassData mass) {
        super(plot, pose);
        this.level = new WeakReference<>(level);
        this.massTracker = mass;
    }

    /** Host side: the level whose blocks hold the plot (null once it is gone). */
    public ServerLevel getLevel() {
        return level.get();
    }

    public MassData getMassTracker() {
        return massTracker;
    }
}
