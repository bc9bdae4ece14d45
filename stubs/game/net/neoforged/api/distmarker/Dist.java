/*
 * Stand-in for NeoForge's Dist (stubs/, not part of Sable Waves): the physical side.
 */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
