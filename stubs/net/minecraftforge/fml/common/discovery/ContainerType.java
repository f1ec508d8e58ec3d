package net.minecraftforge.fml.common.discovery;

/**
 * Stand-in for Forge's kinds of mod source.
 */
public enum ContainerType
{
	/**
	 * Only JAR here; Forge also has DIR.
	 */
	JAR
}
