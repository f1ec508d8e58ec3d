package fr.bradarix.mps.utils;

import java.util.Arrays;
import java.util.List;

/**
 * The MpsRepositories.json of a pack, as Gson reads it: the MPS server of its repositories and the
 * repositories themselves.
 */
public class MpsRepositoriesJson
{
	/**
	 * Gson fills these by field name, so renaming a field changes the JSON key it reads. An absent
	 * key stays null.
	 */
	private String mainUrl;
	private String accessKey;
	private String mpsVersion;
	private String[] auxUrls;
	private List<Repository> repositories;

	public String getMainUrl() {
		return mainUrl;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getMpsVersion() {
		return mpsVersion;
	}

	public String[] getAuxUrls() {
		return auxUrls;
	}

	public List<Repository> getRepositories() {
		return repositories;
	}

	@Override
	public String toString() {
		// accessKey is left out of this text.
		return "MpsRepositoriesJson{mainUrl=" + mainUrl + ", mpsVersion=" + mpsVersion + ", auxUrls="
				+ Arrays.toString(auxUrls) + ", repositories=" + repositories + '}';
	}

	/**
	 * One entry of repositories, such as type dir, key pack.jar, version 1.0 in
	 * CustomRepositoryTest.
	 */
	public static class Repository
	{
		private String type;
		private String key;
		private String version;

		public String getType() {
			return type;
		}

		public String getKey() {
			return key;
		}

		public String getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return type + " " + key + " " + version;
		}
	}
}
