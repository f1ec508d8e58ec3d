package net.minecraft.util;

/**
 * Stand-in for Minecraft's session: the player's id.
 */
public class Session
{
	private final String playerId;

	public Session(String playerId) {
		this.playerId = playerId;
	}

	public String func_148255_b() {
		return playerId;
	}
}
