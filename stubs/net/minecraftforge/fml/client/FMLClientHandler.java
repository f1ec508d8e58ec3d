package net.minecraftforge.fml.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.AbstractResourcePack;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Stand-in for Forge's client handler: builds a mod's resource pack from its container and keeps it
 * where the game, or a run, reads it.
 */
public class FMLClientHandler
{
	private static final FMLClientHandler INSTANCE = new FMLClientHandler();
	private final List<AbstractResourcePack> resourcePacks = new ArrayList<>();

	public static FMLClientHandler instance() {
		return INSTANCE;
	}

	public void addModAsResource(ModContainer container) {
		try {
			// A null pack class throws NullPointerException in this stub; Forge skips a container
			// that has none.
			resourcePacks.add((AbstractResourcePack) container.getCustomResourcePackClass().getConstructor(ModContainer.class).newInstance(container));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot build the resource pack of " + container.getName(), e);
		}
	}

	public List<AbstractResourcePack> getResourcePacks() {
		return resourcePacks;
	}
}
