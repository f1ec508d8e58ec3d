/*
 * Configuration for a repository read from a local file: the mod version is fixed to "local", the
 * file path is passed as the main URL, the seed becomes the only auxiliary URL, and the repository
 * type is kept as its enum ordinal.
 */
package fr.bradarix.mps.core;

import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;

public class BasicLocalMpsConfig extends BasicMpsConfig {

	private final int localRepoType;

	public BasicLocalMpsConfig(String mpsAccessKey, String mpsVersion, String filePath, String seed, ModProtectionContainer.RepositoryType repositoryType) {
		super("local", mpsAccessKey, mpsVersion, filePath, new String[]{seed}, new String[0], "");
		this.localRepoType = repositoryType.ordinal();
	}

	@Override
	public int getLocalRepoType() {
		return localRepoType;
	}
}
