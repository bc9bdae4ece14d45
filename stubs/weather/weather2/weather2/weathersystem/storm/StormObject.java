/*
 * Stand-in for Weather 2's StormObject (stubs/, not part of Sable Waves): a storm cell with a
 * position and an intensity stage.
 */
package weather2.weathersystem.storm;

import net.minecraft.world.phys.Vec3;

public class StormObject {

    public Vec3 pos;
    public int levelCurIntensityStage;

    public StormObject(Vec3 pos, int levelCurIntensityStage) {
        this.pos = pos;
        this.levelCurIntensityStage = levelCurIntensityStage;
    }
}
