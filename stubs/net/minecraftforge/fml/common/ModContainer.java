package net.minecraftforge.fml.common;

import java.io.File;

/**
 * Stand-in for Forge's mod container: what a resource pack reads of it.
 */
public interface ModContainer
{
	File getSource();

	String getName();

	Class<?> getCustomResourcePackClass();
}
