package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's font renderer: nothing is drawn here.
 */
public class FontRenderer
{
}
