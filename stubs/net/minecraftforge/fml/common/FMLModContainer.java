package net.minecraftforge.fml.common;

import java.io.File;
import java.util.Map;

import net.minecraftforge.fml.common.discovery.ModCandidate;

/**
 * Stand-in for Forge's container of a mod: its source file and its descriptor.
 */
public class FMLModContainer implements ModContainer
{
	private final ModCandidate candidate;
	private final Map<String, Object> descriptor;

	public FMLModContainer(String className, ModCandidate container, Map<String, Object> modDescriptor) {
		this.candidate = container;
		this.descriptor = modDescriptor;
	}

	public void bindMetadata(MetadataCollection metadata) {
	}

	@Override
	public File getSource() {
		return candidate.getModContainer();
	}

	@Override
	public String getName() {
		return (String) descriptor.get("name");
	}

	@Override
	public Class<?> getCustomResourcePackClass() {
		// Always null in this stub; Forge returns its file or folder resource pack class, chosen
		// by the source.
		return null;
	}
}
