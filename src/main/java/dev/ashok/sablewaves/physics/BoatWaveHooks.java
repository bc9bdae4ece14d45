package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.CurrentField;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Makes boats ride the waves.
 *
 * <ul>
 *   <li>{@link EntityTickEvent.Post} on a {@link Boat}: on the server for
 *       boats not steered by a player, and on the client for the boat
 *       steered there.</li>
 * </ul>
 *
 * <p>Each ride takes its own arrays for the out-parameters: in single player
 * the client and server threads tick boats through this one instance.
 */
public final class BoatWaveHooks {
	private final WavesConfig config;

	/** Height of the boat's float line above the top water block. */
	private static final double FLOAT_LINE = 0.875 + 0.01;

	private static final double DT = 0.05; // 1 Minecraft tick = 1/20s
	private static final int SURFACE_SCAN = 4;

	public BoatWaveHooks(WavesConfig config) {
		this.config = config;
	}

	@SubscribeEvent
	public void onEntityTick(EntityTickEvent.Post event) {
		Entity entity = event.getEntity();
		if (!(entity instanceof Boat) || entity.isRemoved()) return;
		if (!config.boatsRideWaves || !config.wavesEnabled) return;

		Level level = entity.level();
		OceanConditions ocean;

		if (level instanceof ServerLevel serverLevel) {
			// Player-steered boats are moved by their client; the server
			// must not fight the steering input.
			Entity controller = entity.getControllingPassenger();
			if (controller instanceof Player) return;
			ocean = OceanStateManager.get(serverLevel);
		} else {
			// Client: only the boat steered right here is moved.
			var client = BoatOwnership.client();
			if (client == null || !client.steeredHere(entity)) return;
			ocean = client.ocean();
		}
		if (ocean == null) return;

		// Any throw from ride is swallowed, and since the write-back comes last, the boat keeps
		// its vanilla motion for this tick.
		try {
			ride(level, entity, ocean);
		} catch (Throwable ignored) {
			// Never let physics break the boat.
		}
	}

	private void ride(Level level, Entity entity, OceanConditions ocean) {
		double[] flow = new double[2];
		double[] surge = new double[2];
		double x = entity.getX();
		double y = entity.getY();
		double z = entity.getZ();

		// Outside sea biomes, ride only if waves aren't limited to oceans.
		if (!WaterProbe.isSeaBiome(level, BlockPos.containing(x, y, z))
				&& config.wavesOnlyInOceans) {
			return;
		}

		// NaN means no sea-water surface was found within the scan, so the boat is left alone.
		double surfaceY = waterSurfaceUnder(level, x, y, z);
		if (Double.isNaN(surfaceY)) return;

		// Float only when essentially at the surface.
		if (y - surfaceY > 1.5) return;

		double amplitudeFactor =
				OceanConditions.shoalFactor(6.0, ocean.totalAmplitude());
		double waveY = ocean.waveElevation(x, z) * amplitudeFactor;
		double targetY = surfaceY + waveY + ocean.tideOffset();

		// 1. Vertical spring.
		Vec3 velocity = entity.getDeltaMovement();
		// Delta movement is in blocks per tick. The spring works in blocks per second, so this
		// multiplies by 20 here and divides by 20 after.
		double vyPerSec = velocity.y * 20.0;
		double newVy = BoatWaves.bobVelocity(
				y,
				vyPerSec,
				targetY,
				DT,
				Math.max(0.0, Math.min(2.0, config.boatWaveResponse)));
		newVy = newVy / 20.0;

		// 2. Wave orbital velocity + current, carry boats toward it.
		ocean.orbitalVelocity(x, z, flow);
		// Read the orbital result out of flow before CurrentField.sample overwrites the same
		// array.
		double tx = flow[0] * amplitudeFactor;
		double tz = flow[1] * amplitudeFactor;
		if (config.currentsEnabled) {
			CurrentField.sample(
					level, ocean, config, x, y, z, surfaceY, flow);
			tx += flow[0];
			tz += flow[1];
		}
		// Only the horizontal gap is closed here; vertical motion comes from the spring alone.
		BoatWaves.surge(tx, tz,
				velocity.x * 20.0, velocity.z * 20.0,
				DT, config.boatDrag, surge);

		// 3. Write back.
		entity.setDeltaMovement(new Vec3(
				velocity.x + surge[0] / 20.0,
				newVy,
				velocity.z + surge[1] / 20.0));
	}

	/** Returns the float height over the topmost sea water block under {@code (x,y,z)},
	 * scanning downward from one block above up to {@link #SURFACE_SCAN} blocks. */
	private static double waterSurfaceUnder(Level level, double x, double y, double z) {
		int bx = (int) Math.floor(x);
		int bz = (int) Math.floor(z);
		// The scan starts one block above the boat and checks five rows down: y = 62.9 checks rows
		// 63 down to 59.
		int topY = (int) Math.floor(y) + 1;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dy = 0; dy <= SURFACE_SCAN; dy++) {
			pos.set(bx, topY - dy, bz);
			if (SeaTags.isSeaWater(level.getFluidState(pos)))
			{
				// Requires no sea water above, so the top of a water column is found rather than a
				// submerged block.
				pos.set(bx, topY - dy + 1, bz);
				if(!SeaTags.isSeaWater(level.getFluidState(pos)))
				return (topY - dy) + FLOAT_LINE;
			}
		}
		return Double.NaN;
	}
}
