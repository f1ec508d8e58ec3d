package net.minecraftforge.fml.common;

import net.minecraftforge.fml.relauncher.Side;

/**
 * Stand-in for Forge's common handler: the side, a server unless the host sets the client.
 */
public class FMLCommonHandler
{
	private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
	/**
	 * Forge takes the side from its launch; this stub defaults to server.
	 */
	private Side side = Side.SERVER;

	public static FMLCommonHandler instance() {
		return INSTANCE;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public void processWindowMessages() {
	}
}
