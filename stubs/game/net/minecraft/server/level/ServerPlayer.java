/*
 * Stand-in for Minecraft's ServerPlayer (stubs/, not part of Sable Waves): a player on the server; keeps the chat lines it is sent.
 */
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }
}
