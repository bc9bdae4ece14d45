package dev.ashok.sablewaves.client;

import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.physics.BoatOwnership;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

// Client-side boat ownership: a boat is steered here when the local player
// is its controlling passenger.
public final class ClientBoatOwner implements BoatOwnership.Client {

    public static void install() {
        BoatOwnership.install(new ClientBoatOwner());
    }

    @Override
    public boolean steeredHere(Entity vehicle) {
        Minecraft mc = Minecraft.getInstance();
        // The null check matters: a boat with no controlling passenger returns null, which would
        // otherwise match a null player and claim every empty boat.
        return mc.player != null && vehicle.getControllingPassenger() == mc.player;
    }

    @Override
    public OceanConditions ocean() {
        return WaveOverlayRenderer.activeOcean();
    }
}
