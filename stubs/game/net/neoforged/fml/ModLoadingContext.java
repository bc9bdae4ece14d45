/*
 * Stand-in for NeoForge's ModLoadingContext (stubs/, not part of Sable Waves): the mod being constructed.
 */
package net.neoforged.fml;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return active;
    }

    /** Host side. */
    public void setActiveContainer(ModContainer container) {
        this.active = container;
    }
}
