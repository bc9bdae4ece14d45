/*
 * Stand-in for Minecraft's Player (stubs/, not part of Sable Waves): hands, spectator flag and the chat lines it is shown.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private final List<Component> chat = new ArrayList<>();
    private boolean spectator;

    protected Player(Level level) {
        super(level);
    }

    @Override
    protected double eyeHeight() {
        return 1.62;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** Shows a line in chat, or over the hotbar when overlay is true (kept with the chat here). */
    public void displayClientMessage(Component message, boolean overlay) {
        chat.add(message);
    }

    /** Host side: every line shown to this player so far. */
    public List<Component> chat() {
        return chat;
    }
}
