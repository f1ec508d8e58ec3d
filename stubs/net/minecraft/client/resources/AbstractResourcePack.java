package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Stand-in for Minecraft's resource pack base: the pack's file, the methods a pack fills in, and the
 * one read that Minecraft does, an asset at assets/domain/path.
 */
public abstract class AbstractResourcePack
{
	protected final File field_110597_b;

	public AbstractResourcePack(File resourcePackFile) {
		this.field_110597_b = resourcePackFile;
	}

	public InputStream func_110590_a(ResourceLocation location) throws IOException {
		return func_110591_a("assets/" + location.func_110624_b() + "/" + location.func_110623_a());
	}

	protected abstract InputStream func_110591_a(String resourceName) throws IOException;

	public abstract boolean func_110593_b(String resourceName);

	public abstract Set<String> func_110587_b();

	/**
	 * Abstract in this stub, unlike Minecraft, which returns the pack file's name.
	 */
	public abstract String func_130077_b();

	/**
	 * Abstract in this stub, unlike Minecraft, which reads pack.png through func_110591_a.
	 */
	public abstract BufferedImage func_110586_a() throws IOException;
}
