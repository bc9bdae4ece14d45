/*
 * Stand-in for NeoForge's IConfigScreenFactory (stubs/, not part of Sable Waves): builds a mod's config screen for the mods menu.
 */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
