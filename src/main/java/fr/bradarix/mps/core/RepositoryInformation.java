/*
 * Describes one repository to load: a URL, the original location string that
 * LocalResourcesMpsContainer opens as a jar path and puts in its messages, and a directory name.
 * It also holds the repository type, whose launcher-encoding flag changes key derivation, and
 * whether a failed load is rethrown instead of reported. All fields are final and set once.
 */
package fr.bradarix.mps.core;

import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;

import java.net.URL;

public class RepositoryInformation {

    private final URL url;
    private final String originalUrl;
    private final String dirName;
    private final ModProtectionContainer.RepositoryType repositoryType;
    /**
     * When true, LocalResourcesMpsContainer rethrows a load failure instead of only reporting it.
     */
    private final boolean failDoCrash;

    public RepositoryInformation(URL url, String originalUrl, String dirName, ModProtectionContainer.RepositoryType repositoryType,
                                 boolean failDoCrash) {
        this.url = url;
        this.originalUrl = originalUrl;
        this.dirName = dirName;
        this.repositoryType = repositoryType;
        this.failDoCrash = failDoCrash;
    }

    public URL getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getDirName() {
        return dirName;
    }

    public boolean isFailDoCrash() {
        return failDoCrash;
    }

    public ModProtectionContainer.RepositoryType getRepositoryType() {
        return repositoryType;
    }
}
