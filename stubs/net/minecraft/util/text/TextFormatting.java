package net.minecraft.util.text;

/**
 * Stand-in for Minecraft's text colours.
 */
public enum TextFormatting
{
	RED;

	@Override
	public String toString() {
		return "\u00a7c";
	}
}
