package net.minecraft.client;

import java.io.File;
import java.util.UUID;

import net.minecraft.util.Session;

/**
 * Stand-in for the Minecraft client: its singleton, its game folder (the working folder) and its
 * session.
 */
public class Minecraft
{
	private static final Minecraft INSTANCE = new Minecraft();
	/**
	 * Minecraft takes this folder from the launch arguments; this stub uses the working folder.
	 */
	public File field_71412_D = new File(System.getProperty("user.dir"));
	private final Session session = new Session(UUID.randomUUID().toString().replace("-", ""));

	public static Minecraft func_71410_x() {
		return INSTANCE;
	}

	public Session func_110432_I() {
		return session;
	}
}
