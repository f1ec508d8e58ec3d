package net.minecraftforge.fml.common;

import java.io.InputStream;

/**
 * Stand-in for Forge's mod metadata: none is read.
 */
public class MetadataCollection
{
	public static MetadataCollection from(InputStream inputStream, String sourceName) {
		// Parses nothing; Forge reads the stream as mcmod.info JSON.
		return new MetadataCollection();
	}
}
