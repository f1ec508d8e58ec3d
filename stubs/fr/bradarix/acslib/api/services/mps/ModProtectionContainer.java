package fr.bradarix.acslib.api.services.mps;

/**
 * Stand-in for ACsLib's MPS API: the protected files of one mod, and the repositories they come from.
 */
public interface ModProtectionContainer
{
	IMpsClassLoader getSecureLoader();

	void addCustomRepo(CustomRepoParams params);

	void setDevEnv();

	ModProtectionService getParent();

	void setup(String modName);

	enum RepositoryType
	{
		DIR_V1, URL_V1, DIR_V2, URL_V2, DIR_V3, URL_V3, MOD;

		/**
		 * The V3 types derive their key from the game folder too.
		 */
		public boolean isLauncherEncoding() {
			return this == DIR_V3 || this == URL_V3;
		}
	}

	class CustomRepoParams
	{
		private final String domain;
		private final String url;
		private final RepositoryType repositoryType;
		private final String dirName;

		public CustomRepoParams(String domain, String url, RepositoryType repositoryType, String dirName) {
			this.domain = domain;
			this.url = url;
			this.repositoryType = repositoryType;
			this.dirName = dirName;
		}

		public String getDomain() {
			return domain;
		}

		public String getUrl() {
			return url;
		}

		public RepositoryType getRepositoryType() {
			return repositoryType;
		}

		public String getDirName() {
			return dirName;
		}

		@Override
		public String toString() {
			return repositoryType + " " + domain + url + " from " + dirName;
		}
	}
}
