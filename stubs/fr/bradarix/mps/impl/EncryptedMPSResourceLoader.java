package fr.bradarix.mps.impl;

import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;
import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.mps.core.RepositoryInformation;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the loader class that the MPS server delivers encrypted and signed: it searches the
 * repositories added to it and builds the config's startup class through itself.
 */
public class EncryptedMPSResourceLoader extends URLClassLoader implements IMpsClassLoader
{
	private final ModProtectionConfig config;

	public EncryptedMPSResourceLoader(ModProtectionConfig config, URL[] sources) {
		super(sources, EncryptedMPSResourceLoader.class.getClassLoader());
		this.config = config;
	}

	@Override
	public void addURL(URL url, RepositoryInformation information) {
		addURL(url);
	}

	@Override
	public void loadRepositories() throws ReflectiveOperationException {
		if (config.getStartupClass() != null)
			loadClass(config.getStartupClass()).getConstructor(IMpsClassLoader.class).newInstance((IMpsClassLoader) this);
	}
}
