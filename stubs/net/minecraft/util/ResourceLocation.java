package net.minecraft.util;

/**
 * Stand-in for Minecraft's resource location: a domain and a path.
 */
public class ResourceLocation
{
	private final String domain;
	private final String path;

	/**
	 * Stored as given; Minecraft lowercases both parts.
	 */
	public ResourceLocation(String domain, String path) {
		this.domain = domain;
		this.path = path;
	}

	public String func_110624_b() {
		return domain;
	}

	public String func_110623_a() {
		return path;
	}
}
