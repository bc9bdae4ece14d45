/*
 * Stand-in for Minecraft's ServerLevelData (stubs/, not part of Sable Waves): the server's weather timers.
 */
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    /** Ticks until the rain next starts or stops. */
    int getRainTime();

    /** Ticks until the thunder next starts or stops. */
    int getThunderTime();
}
