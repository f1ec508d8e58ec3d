package net.minecraftforge.fml.common.discovery;

import java.io.File;

/**
 * Stand-in for Forge's mod candidate: the file a mod comes from.
 */
public class ModCandidate
{
	private final File modContainer;

	public ModCandidate(File classPathRoot, File modContainer, ContainerType sourceType) {
		this.modContainer = modContainer;
	}

	public File getModContainer() {
		return modContainer;
	}
}
