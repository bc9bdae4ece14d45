/*
 * Stand-in for Minecraft's Component (stubs/, not part of Sable Waves): chat text.
 */
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text, appended parts included. */
    String getString();
}
