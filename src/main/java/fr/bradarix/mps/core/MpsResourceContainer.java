/*
 * Container whose loader comes from the worker's setupRemote instead of a local file. Custom
 * repositories and the development flag are collected on this object, and setup passes the flag to
 * the worker once, so setDevEnv only affects the loader if it is called before setup. setup
 * refuses to run a second time.
 */
package fr.bradarix.mps.core;

import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;
import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.acslib.api.services.mps.ModProtectionService;
import fr.bradarix.mps.ModProtectionSystem;

import java.util.HashMap;
import java.util.Map;

public class MpsResourceContainer implements ModProtectionContainer
{
    /**
     * DONE starts false by default; DEV_ENV is set only through setDevEnv.
     */
    private boolean DONE, DEV_ENV = false;
    private final Map<String, CustomRepoParams> customRepos = new HashMap<>();
    private final String modId;
    private final ModProtectionConfig config;
	private final ModProtectionSystem parent;
	private IMpsClassLoader secureLoader;

    public MpsResourceContainer(String modId, ModProtectionConfig config, ModProtectionSystem parent) {
        this.modId  = modId;
        this.config = config;

        this.parent = parent;
    }

    public String getModId() {
        return modId;
    }

    public ModProtectionConfig getConfig() {
        return config;
    }

    /**
     * Returns the live map, not a copy, so later additions are seen by anyone holding it.
     */
    public Map<String, CustomRepoParams> getCustomRepos() {
        return customRepos;
    }

    @Override
    public IMpsClassLoader getSecureLoader() {
        return secureLoader;
    }
    
	@Override
	public void setDevEnv() {
		DEV_ENV = true;
	}
	
	@Override
	public ModProtectionService getParent() {
		return parent;
	}

    @Override
    public void setup(String modName)
    {
        ModProtectionSystem.log.info("Loading " + modName);

        // DONE is set only after setupRemote returns, so a throwing worker call leaves setup
        // callable again.
        if (DONE)
            throw new IllegalStateException("You may setup a MPS container only once");

        secureLoader = parent.getWorker().setupRemote(this, DEV_ENV, modName);

        DONE = true;
    }

	@Override
	public void addCustomRepo(CustomRepoParams params)
	{
		// Keyed by URL: params with a URL already present replace the earlier entry.
		customRepos.put(params.getUrl(), params);
	}
}
