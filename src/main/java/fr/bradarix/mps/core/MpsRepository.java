/*
 * A parsed repository index. It maps entry names to per-entry keys and holds the loader that
 * serves those entries, plus the optional set of resource domains. Nothing here changes after
 * construction, though the map and set are kept by reference.
 */
package fr.bradarix.mps.core;

import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;

import java.util.Map;
import java.util.Set;

public class MpsRepository
{
    private final IMpsClassLoader loader;

    private final String dirName;

    private final Map<String, String> files;
    private final Set<String> resourceDomains;

    public MpsRepository(IMpsClassLoader loader, String dirName, Map<String, String> files, Set<String> resourceDomains)
    {
        this.loader = loader;
        this.dirName = dirName;
        this.files = files;
        this.resourceDomains = resourceDomains;
    }

    public String getRes(String name)
    {
        // Any name not in the map gets "0", which callers treat as not encrypted. A name mapped to
        // "0" on purpose cannot be told apart from a missing one.
        return files.getOrDefault(name, "0");
    }

    public String getDirName() {
        return dirName;
    }

    public IMpsClassLoader getLoader() {
        return loader;
    }

    public Set<String> getResourceDomains() {
        return resourceDomains;
    }

    @Override
    public String toString()
    {
        return "MpsRepository{" +
                "loader=" + loader +
                ", files=" + files +
                ", resourceDomains=" + resourceDomains +
                '}';
    }
}
