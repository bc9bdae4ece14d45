/*
 * Stand-in for Minecraft's AbstractSliderButton (stubs/, not part of Sable Waves): a slider whose
 * value (0..1) follows a click along it.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Moves the knob to the mouse: 4 px of each end are the knob's half width. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        double next = Math.max(0.0, Math.min(1.0, (mouseX - (x + 4)) / Math.max(1, width - 8)));
        if (next != value) {
            value = next;
            applyValue();
            updateMessage();
        }
    }

    public double getValue() {
        return value;
    }
}
