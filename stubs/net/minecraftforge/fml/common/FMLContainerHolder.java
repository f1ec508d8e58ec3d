package net.minecraftforge.fml.common;

/**
 * Stand-in for Forge's mark of a resource pack that belongs to a mod.
 */
public interface FMLContainerHolder
{
	ModContainer getFMLContainer();
}
