/*
 * Creates and registers the tide clock, barometer and anchor blocks, their block items and the sea
 * almanac on the mod event bus. It also lists all four items in the vanilla tools and utilities
 * creative tab. register builds each object inside a registry callback, so every public field
 * stays null until its registry event runs. The item callback reads the block fields that the
 * block callback set, and addToTab checks the almanac field before adding anything.
 */
package dev.ashok.sablewaves.sea;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The sea's own kit: the tide clock, barometer, anchor and sea almanac,
 * registered here and added to the tools creative tab.
 */
@EventBusSubscriber(modid = SeaContent.MOD_ID, bus = EventBusSubscriber.Bus.MOD)
public final class SeaContent {

	/**
	 * This must match the modid in the class annotation, which reads this constant, and it is the
	 * namespace of every id registered here.
	 */
	public static final String MOD_ID = "sablewaves";

	/**
	 * Key of the vanilla tab, built in the minecraft namespace.
	 */
	private static final ResourceKey<CreativeModeTab> TOOLS =
			ResourceKey.create(Registries.CREATIVE_MODE_TAB,
					ResourceLocation.withDefaultNamespace("tools_and_utilities"));

	public static TideClockBlock TIDE_CLOCK;
	public static BarometerBlock BAROMETER;
	public static AnchorBlock ANCHOR;
	public static BlockItem TIDE_CLOCK_ITEM;
	public static BlockItem BAROMETER_ITEM;
	public static BlockItem ANCHOR_ITEM;
	public static AlmanacItem ALMANAC;

	/** Shared properties for the instrument blocks. */
	private static BlockBehaviour.Properties instrument() {
		// The tide clock and barometer share these properties: strength 1.6, copper sounds and no
		// occlusion, so they do not hide the faces of neighbouring blocks.
		return BlockBehaviour.Properties.of()
				.strength(1.6f)
				.sound(SoundType.COPPER)
				.noOcclusion();
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
	}

	@SubscribeEvent
	static void register(RegisterEvent event) {
		// Blocks and items are registered separately so the block exists
		// before its item is constructed.
		event.register(Registries.BLOCK, helper -> {
			TIDE_CLOCK = new TideClockBlock(instrument());
			BAROMETER = new BarometerBlock(instrument());
			// The anchor takes its own, tougher properties: strength 3.5 and metal sounds.
			ANCHOR = new AnchorBlock(BlockBehaviour.Properties.of()
					.strength(3.5f).sound(SoundType.METAL));
			helper.register(id("tide_clock"), TIDE_CLOCK);
			helper.register(id("barometer"), BAROMETER);
			helper.register(id("anchor"), ANCHOR);
		});

		event.register(Registries.ITEM, helper -> {
			TIDE_CLOCK_ITEM = new BlockItem(TIDE_CLOCK, new Item.Properties());
			BAROMETER_ITEM = new BlockItem(BAROMETER, new Item.Properties());
			ANCHOR_ITEM = new BlockItem(ANCHOR, new Item.Properties());
			// The almanac is a plain item that stacks to one; the other three are block items
			// registered under their block's id.
			ALMANAC = new AlmanacItem(new Item.Properties().stacksTo(1));
			helper.register(id("tide_clock"), TIDE_CLOCK_ITEM);
			helper.register(id("barometer"), BAROMETER_ITEM);
			helper.register(id("anchor"), ANCHOR_ITEM);
			helper.register(id("sea_almanac"), ALMANAC);
		});
	}

	@SubscribeEvent
	static void addToTab(BuildCreativeModeTabContentsEvent event) {
		if (ALMANAC == null) {
			// Nothing to add before the items have been registered.
			return;
		}
		// Every tab fires this event, and only the tools tab receives the four items, in this
		// order.
		if (TOOLS.equals(event.getTabKey())) {
			event.accept(ALMANAC);
			event.accept(TIDE_CLOCK_ITEM);
			event.accept(BAROMETER_ITEM);
			event.accept(ANCHOR_ITEM);
		}
	}

	private SeaContent() {}
}
