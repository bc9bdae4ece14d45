/*
 * The stand-in game's launcher and host (stubs/, not part of Sable Waves). It does the game's and the
 * mod loader's part and no more: finds the @Mod class and the @EventBusSubscriber classes among the
 * mod's classes, builds the mod bus, constructs the mod, posts the registration events, then runs a
 * single-player client over the stand-in world. Its host-side calls are public so tests drive the mod
 * along the same path. Run: mvn -q compile exec:java -Dticks=400 (see the README).
 */
package standin;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.Plot;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    static {
        // The event bus logs through log4j's API; the plain logger keeps its warnings on the console.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private static Game current;

    public final World world = new World();
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    public final Minecraft minecraft;
    public final ServerLevel server;
    public final ClientLevel client;
    public final SubLevelPhysicsSystem physics;
    public final Map<ResourceKey<CreativeModeTab>, List<Item>> tabs = new LinkedHashMap<>();
    public final Camera camera = new Camera();
    public ServerPlayer serverPlayer;
    public LocalPlayer player;
    /** The HUD of the last frame. */
    public GuiGraphics gui;
    private int plots;

    /**
     * Loads the mod once per process, as the game does, and opens the world. The config folder is
     * created where given; singleplayer false makes the client one of a remote server.
     */
    public static synchronized Game start(Path configDir, boolean singleplayer) throws Exception {
        if (current != null) throw new IllegalStateException("The game is already running");
        current = new Game(configDir, singleplayer);
        return current;
    }

    private Game(Path configDir, boolean singleplayer) throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.CONFIGDIR.set(configDir);
        List<Class<?>> classes = modClasses();
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class"));
        String modId = modClass.getAnnotation(Mod.class).value();
        container = new ModContainer(modId);
        ModLoadingContext.get().setActiveContainer(container);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))
                    || !List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        modClass.getConstructor(IEventBus.class).newInstance(modBus);
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.TABS) {
            tabs.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).entries());
        }

        server = new ServerLevel(world);
        client = new ClientLevel(world);
        minecraft = new Minecraft(singleplayer);
        minecraft.level = client;
        physics = new SubLevelPhysicsSystem(server);
    }

    /** The classes beside the mod's neoforge.mods.toml, loaded without running them. */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Game.class.getClassLoader();
        URI toml = loader.getResource("META-INF/neoforge.mods.toml").toURI();
        Path root = "jar".equals(toml.getScheme())
                ? FileSystems.newFileSystem(toml, Map.of()).getPath("/")
                : Path.of(toml).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (!name.endsWith(".class") || name.endsWith("-info.class")) continue;
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            }
        }
        return classes;
    }

    // ---------------------------------------------------------------- players

    /** A player joins: the server's player and the client's own, at the same spot. */
    public void login(double x, double y, double z) {
        serverPlayer = new ServerPlayer(server);
        serverPlayer.setPos(x, y, z);
        server.addFreshEntity(serverPlayer);
        player = new LocalPlayer(client);
        player.setPos(x, y, z);
        client.addFreshEntity(player);
        minecraft.player = player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
    }

    /** Moves both copies of the player. */
    public void movePlayer(double x, double y, double z, float yRot) {
        serverPlayer.setPos(x, y, z);
        player.setPos(x, y, z);
        serverPlayer.setYRot(yRot);
        player.setYRot(yRot);
    }

    public void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        serverPlayer.discard();
        player.discard();
        minecraft.player = null;
    }

    /** The world closes: both levels unload. */
    public void unload() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(server));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(client));
    }

    // ---------------------------------------------------------------- world

    public void setBlock(BlockPos pos, BlockState state) {
        server.setBlock(pos, state, Block.UPDATE_ALL);
    }

    public <T extends Entity> T spawn(Level level, T entity) {
        level.addFreshEntity(entity);
        return entity;
    }

    public Boat spawnBoat(Level level, double x, double y, double z) {
        return spawn(level, new Boat(level, x, y, z));
    }

    /**
     * A craft: a solid box of hull blocks built on a plot far from the world (y 200), sized in
     * blocks, whose centre of mass sits at the given world point. Its mass is that of the hull;
     * blocks placed on the plot afterwards (sails) are seen by whatever reads the plot's blocks.
     */
    public ServerSubLevel placeCraft(Vec3 centre, int lenX, int lenY, int lenZ, BlockState hull) {
        int ox = 100_000 + 64 * plots++;
        BoundingBox3i box = new BoundingBox3i(ox, 200, 100_000, ox + lenX - 1, 200 + lenY - 1, 100_000 + lenZ - 1);
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) setBlock(new BlockPos(x, y, z), hull);
        MassData mass = MassData.of(server, box);
        Pose3d pose = new Pose3d(new org.joml.Vector3d(centre.x, centre.y, centre.z), new org.joml.Quaterniond(),
                mass.getCenterOfMass());
        ServerSubLevel craft = new ServerSubLevel(server, new Plot(box), pose, mass);
        SubLevelContainer.<ServerSubLevelContainer>getContainer(server).add(craft);
        return craft;
    }

    /** A right click on a block, routed as the game routes it: the item first, then the empty hand. */
    public InteractionResult rightClickBlock(Level level, Player who, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5),
                Direction.UP, pos, false);
        ItemInteractionResult withItem = state.useItemOn(who.getItemInHand(InteractionHand.MAIN_HAND), level, who,
                InteractionHand.MAIN_HAND, hit);
        if (withItem.consumesAction()) return withItem.result();
        return state.useWithoutItem(level, who, hit);
    }

    /** A right click in the air with what the player holds. */
    public InteractionResult useItem(Level level, Player who) {
        return who.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(level, who, InteractionHand.MAIN_HAND).getResult();
    }

    // ---------------------------------------------------------------- client

    /** The mods menu's Config button: the screen the mod registered, over the current one. */
    public Screen openConfigScreen() {
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException("No config screen registered"));
        minecraft.setScreen(factory.createScreen(container, minecraft.screen));
        return minecraft.screen;
    }

    /** One client frame: the world after translucent blocks, then the HUD. */
    public void frame() {
        if (player == null) return;
        camera.setup(new Vec3(player.getX(), player.getY() + 1.62, player.getZ()), player.getYRot());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), camera));
        gui = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui));
    }

    // ---------------------------------------------------------------- ticking

    /** One game tick: the server level, one Sable physics step, the client level, one frame. */
    public void tick() {
        world.tick();
        server.tickBlockEntities();
        tickEntities(server);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(server));
        physics.step(0.05);
        client.tickBlockEntities();
        tickEntities(client);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(client));
        frame();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    private static void tickEntities(Level level) {
        for (Entity entity : List.copyOf(level.entities())) {
            if (entity.isRemoved()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    // ---------------------------------------------------------------- the start

    /**
     * A short single-player session in a storm: the player rides a boat out at sea next to a Current
     * Locator, a sailing craft and a drifting boat nearby; prints what the mod did.
     * Arguments: the number of ticks (default 400), and --remote to join as a client of a remote server.
     */
    public static void main(String[] args) throws Exception {
        int ticks = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 400;
        boolean remote = List.of(args).contains("--remote");
        Game game = start(Path.of("config"), !remote);
        game.world.rainLevel = 1f;
        game.world.thunderLevel = 1f;
        game.world.rainTime = 6000;
        game.world.thunderTime = 6000;
        game.login(120.5, 62.9, 0.5);
        Boat ride = game.spawnBoat(game.client, 120.5, 62.9, 0.5);
        game.player.startRiding(ride);
        Boat drifting = game.spawnBoat(game.server, 126.5, 62.9, 4.5);
        game.setBlock(new BlockPos(118, 63, 3), BuiltInRegistries.BLOCK.get(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sablewaves", "current_locator")).defaultBlockState());
        // A hull with its top layer cleared for a sail of two wool blocks across it.
        ServerSubLevel craft = game.placeCraft(new Vec3(110, 63, 10), 8, 4, 4, Blocks.OAK_PLANKS.defaultBlockState());
        var plot = craft.getPlot().getBoundingBox();
        for (int x = plot.minX(); x <= plot.maxX(); x++) {
            for (int z = plot.minZ(); z <= plot.maxZ(); z++) {
                boolean sail = x == plot.minX() + 3 && z > plot.minZ() && z < plot.maxZ();
                game.setBlock(new BlockPos(x, plot.maxY(), z), (sail ? Blocks.WHITE_WOOL : Blocks.AIR).defaultBlockState());
            }
        }

        game.tick(ticks);

        org.joml.Vector3d v = game.physics.getPhysicsHandle(craft).getLinearVelocity(new org.joml.Vector3d());
        System.out.printf("[standin] %d ticks; craft velocity (%.2f, %.2f, %.2f) m/s; drifting boat motion %s%n",
                ticks, v.x, v.y, v.z, drifting.getDeltaMovement());
        System.out.printf("[standin] server particles %d, sounds %d; client particles %d; draws %d; chat lines %d%n",
                game.server.particles().size(), game.server.sounds().size(), game.client.particles().size(),
                BufferUploader.draws().size(), game.serverPlayer.chat().size());
        game.gui.drawn().forEach(d -> System.out.println("[standin] HUD: " + d.text()));
        game.logout();
        game.unload();
    }
}
