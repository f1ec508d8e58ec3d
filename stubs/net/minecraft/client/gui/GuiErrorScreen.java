package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's error screen: its size, and centred text that is printed, not drawn.
 */
public class GuiErrorScreen
{
	public int field_146294_l;
	public int field_146295_m;

	/**
	 * Prints the text, unlike Minecraft, which draws it centred on x.
	 */
	public void func_73732_a(FontRenderer fontRenderer, String text, int x, int y, int color) {
		System.out.println(text);
	}
}
