package net.minecraft.client.resources;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Minecraft's error for a file that a resource pack lacks.
 */
public class ResourcePackFileNotFoundException extends FileNotFoundException
{
	public ResourcePackFileNotFoundException(File resourcePack, String fileName) {
		super("'" + fileName + "' in ResourcePack '" + resourcePack + "'");
	}
}
