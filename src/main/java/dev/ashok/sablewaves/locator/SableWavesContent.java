/*
 * Declares three deferred registers (blocks, items, block entity types) under one namespace and
 * adds a single Current Locator entry to each. The item and block entity suppliers call
 * LOCATOR.get() only inside their lambdas, so the block is looked up when the registry fills
 * rather than when this class loads. init attaches all three registers to the given bus, which is
 * what makes the holders resolvable, and hooks the creative-tab listener onto the same bus.
 */
package dev.ashok.sablewaves.locator;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All NeoForge registrations for Sable Waves content — the Current Locator block, its item and its
 * block entity.
 */
public final class SableWavesContent {
    /**
     * Namespace shared by all three registers, so every entry here ends up as
     * sablewaves:current_locator.
     */
    public static final String ID = "sablewaves";

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, ID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);

    /**
     * Hardness 2.5 and blast resistance 6.0. The block drops only when mined with the correct
     * tool, and it gives light level 7 in every state because the lambda ignores its argument.
     */
    public static final DeferredHolder<Block, CurrentLocatorBlock> LOCATOR = BLOCKS.register(
            "current_locator",
            () -> new CurrentLocatorBlock(BlockBehaviour.Properties.of()
                    .strength(2.5f, 6.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 7)));

    public static final DeferredHolder<Item, BlockItem> LOCATOR_ITEM = ITEMS.register(
            "current_locator",
            () -> new BlockItem(LOCATOR.get(), new Item.Properties()));

    /**
     * The builder ties this type to LOCATOR alone. Passing null to build supplies no data-fixer
     * type. CurrentLocatorBlockEntity's constructor reads this holder back, so it must be
     * registered before any locator block entity is created.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CurrentLocatorBlockEntity>> LOCATOR_BE =
            BLOCK_ENTITIES.register("current_locator",
                    () -> BlockEntityType.Builder.of(CurrentLocatorBlockEntity::new, LOCATOR.get()).build(null));

    private SableWavesContent() {
    }

    /** Attaches the registers and the creative-tab listener to {@code bus}. */
    public static void init(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        // Registering an instance subscribes its non-static @SubscribeEvent methods, which is the
        // form CreativeTab uses.
        bus.register(new CreativeTab());
        System.out.println("[sablewaves] Current Locator registered.");
    }

    /** Adds the Current Locator to the vanilla Tools and Utilities tab. */
    public static final class CreativeTab {
        @SubscribeEvent
        public void onBuildContents(BuildCreativeModeTabContentsEvent event) {
            try {
                // Tab keys are compared by reference, so only the Tools and Utilities tab receives
                // the item; every other tab event passes through untouched.
                if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
                    event.accept(LOCATOR_ITEM.get());
                }
            } catch (Throwable t) {
                // A missed tab entry must never break the mod.
                System.err.println("[sablewaves] Could not add the locator to a creative tab: " + t);
            }
        }
    }
}
