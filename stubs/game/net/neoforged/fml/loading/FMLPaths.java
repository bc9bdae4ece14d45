/*
 * Stand-in for NeoForge's FMLPaths (stubs/, not part of Sable Waves): the config folder, set by the host.
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() {
        return path;
    }

    /** Host side. */
    public void set(Path path) {
        this.path = path;
    }
}
