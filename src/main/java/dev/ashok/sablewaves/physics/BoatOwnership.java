package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.ocean.OceanConditions;

import net.minecraft.world.entity.Entity;

/** Installed only on a client, where a player steers the boat they're riding. */
public final class BoatOwnership {
	/** Client-only collaborators, kept behind one seam so this class never
	 * touches a client-only type on a server. */
	public interface Client {
		boolean steeredHere(Entity vehicle);
		OceanConditions ocean();
	}

	/**
	 * Stays null until install runs, which happens only on a client; the hooks then skip every
	 * client boat.
	 */
	private static Client client;

	public static void install(Client c) {
		client = c;
	}

	public static Client client() {
		return client;
	}

	private BoatOwnership() {}
}
