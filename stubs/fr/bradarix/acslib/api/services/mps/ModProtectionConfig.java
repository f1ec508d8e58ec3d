package fr.bradarix.acslib.api.services.mps;

/**
 * Stand-in for ACsLib's MPS API: the settings one protected mod passes to MPS.
 */
public interface ModProtectionConfig
{
	String getModVersion();

	String getMpsAccessKey();

	String getMpsVersion();

	String getMainUrl();

	String[] getAuxUrls();

	String[] getSSLCerts();

	String getStartupClass();

	int getLocalRepoType();

	String getUserId();
}
