package fr.bradarix.mps;

import com.google.gson.Gson;

import fr.bradarix.acslib.ACsLib;
import fr.bradarix.acslib.api.ACsRegisteredService;
import fr.bradarix.acslib.api.services.ThreadedLoadingService;
import fr.bradarix.acslib.api.services.error.ErrorCategory;
import fr.bradarix.acslib.api.services.error.ErrorManagerService;
import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.acslib.api.services.mps.ModProtectionService;
import fr.bradarix.mps.core.BasicMpsConfig;
import fr.bradarix.mps.core.LocalResourcesMpsContainer;
import fr.bradarix.mps.core.MpsResourceContainer;
import fr.bradarix.mps.utils.MpsRepositoriesJson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.util.ResourceLocation;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The real class of the ModProtectionSystem
 */
@ACsRegisteredService(name = "MPS", version = ModProtectionSystem.MPS_VERSION, interfaceClass = ModProtectionService.class)
public class ModProtectionSystem implements ModProtectionService
{
	/**
	 * The category is static and rewritten by each constructor, so the last instance's
	 * registration is the one returned.
	 */
	private static ErrorCategory MPS_ERROR;

	public static Logger log = LogManager.getLogger("MPS");
	public static final String MPS_VERSION = "1.3.4";
	public static final String MPS_SERVER_VERSION = "1.3.4";
	private final Map<String, ModProtectionContainer> containerMap = new HashMap<>();
	private final ThreadedLoadingService.ModLoadingSteps hook = new ThreadedLoadingService.ModLoadingSteps(7453);
	private final ModProtectionWorker worker;

	public ModProtectionSystem() {
		worker = new ModProtectionWorker();
		MPS_ERROR = ACsLib.getPlatform().provideService(ErrorManagerService.class).createErrorCategory(new ResourceLocation("acslib", "mps_error"), "ModProtectionSystem errors");
	}
	
	public static ErrorCategory getMpsErrorCategory() {
		return MPS_ERROR;
	}

	public String getVersion() {
		return MPS_VERSION;
	}

	@Override
	public ModProtectionContainer createNewMpsContainer(String modId, ModProtectionConfig config,
			boolean isLocal) {
		// One container per main URL. A second registration for the same URL is refused rather
		// than replacing the first.
		if (containerMap.containsKey(config.getMainUrl()))
			throw new IllegalStateException("Container with url " + config.getMainUrl() + " already added");
		ModProtectionContainer container;
		if (isLocal)
			container = new LocalResourcesMpsContainer(modId, config, this);
		else
			container = new MpsResourceContainer(modId, config, this);
		containerMap.put(config.getMainUrl(), container);
		return container;
	}

	@Override
	public void addCustomContainer(String url, ModProtectionContainer container) {
		if (containerMap.containsKey(url))
			throw new IllegalStateException("Container with url " + url + " already added");
		containerMap.put(url, container);
	}

	@Override
	public ModProtectionContainer loadCustomRepository(ModProtectionContainer localContainer, File ofPackFolder) {
		ZipFile file = null;
		InputStream input = null;
		try {
			boolean isJson = true;
			// A pack may be a zip/jar file or a folder. MpsRepositories.json wins over
			// MpsRepositories.dnx, and with neither present input stays null and localContainer is
			// returned.
			if(ofPackFolder.isFile())
			{
				// The zip is closed at the end of this method, after its entry stream is read.
				file = new ZipFile(ofPackFolder);
				ZipEntry e = file.getEntry("MpsRepositories.json");
				if(e == null)
				{
					e = file.getEntry("MpsRepositories.dnx");
					isJson = false;
				}
				if(e != null)
					input = file.getInputStream(e);
			}
			else
			{
				File repos = new File(ofPackFolder, "MpsRepositories.json");
				if(!repos.exists())
				{
					repos = new File(ofPackFolder, "MpsRepositories.dnx");
					isJson = false;
				}
				if(repos.exists())
					input = Files.newInputStream(repos.toPath());
			}
			if (input != null) {
				log.info("[MPS] Adding mps repository of " + ofPackFolder.getName() + "...");
				if(isJson)
				{
					Gson gson = new Gson();
					MpsRepositoriesJson data = gson.fromJson(new InputStreamReader(input), MpsRepositoriesJson.class);
					log.debug("Add json: " + data);
					String domain = data.getMainUrl();
					// Containers are keyed by domain, so only the first pack naming a domain
					// creates one. Later packs add their repositories to the existing container.
					if(!containerMap.containsKey(domain))
					{
						// An access key of "legacy" maps the domain to the caller's local
						// container instead of creating a remote one.
						if(data.getAccessKey().equals("legacy"))
							containerMap.put(domain, localContainer);
						else
							createNewMpsContainer("custom_" + ofPackFolder.getName(), new BasicMpsConfig("custom", data.getAccessKey(), data.getMpsVersion(), domain, data.getAuxUrls(), new String[0], null), false);
					}
					ModProtectionContainer container = containerMap.get(domain);
					for(MpsRepositoriesJson.Repository repository : data.getRepositories())
					{
						ModProtectionContainer.RepositoryType type = null;
						// A type other than "dir" or "url" leaves type null, and the repository is
						// still added.
						switch (repository.getType()) {
							case "dir":
								type = ModProtectionContainer.RepositoryType.DIR_V3;
								break;
							case "url":
								type = ModProtectionContainer.RepositoryType.URL_V3;
								break;
						}
						// The version is Base64-encoded into the path. For example, repository
						// version "1.0" gives "get/<mpsVersion>/<key>/MS4w".
						String url = "get/" + data.getMpsVersion() + "/" + repository.getKey() + "/" + Base64.getEncoder().encodeToString(repository.getVersion().getBytes(StandardCharsets.UTF_8));
						container.addCustomRepo(new ModProtectionContainer.CustomRepoParams(domain, url, type, ofPackFolder.getPath()));
					}
					// The json format returns the domain's container, not localContainer.
					return container;
				}
				else
				{
					Scanner scanner = new Scanner(input);
					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();
						// Lines that neither start with "http" nor equal "DevEnv" are ignored. The
						// first "http" line always returns or throws, so later lines are never
						// read.
						if (!line.isEmpty() && line.startsWith("http")) {
							if (line.contains(" ")) {
								// Expected layout is "<url> <type> ..." with space-separated
								// fields. The v2 types also read parts[2], and an optional key
								// sits in parts[3].
								String[] parts = line.split(" ");
								String domain, fullUrl;
								ModProtectionContainer.RepositoryType t = null;
								String type = parts[1];
								switch (type) {
									// This case falls through on purpose: t is set here and kept
									// by the null check below, so both v2 types share one path.
									case "dirv2":
										t = ModProtectionContainer.RepositoryType.DIR_V2;
									case "urlv2":
										t = t == null ? ModProtectionContainer.RepositoryType.URL_V2 : t;
										domain = parts[0];
										// The last path segment is the MPS version. For example,
										// "x/y/v3" gives version "v3" and domain "x/y/", keeping
										// the trailing slash that later URL building relies on.
										String version = domain.substring(domain.lastIndexOf("/")+1);
										domain = domain.substring(0, domain.lastIndexOf("/")+1);
										fullUrl = domain + version + parts[2];
										log.debug("Type " + t + " Domain "+parts[0]+" MPS version " + version + " Fixed domain " + domain + " Full url " + fullUrl + " Of pack folder path " + ofPackFolder.getPath());
										if(!containerMap.containsKey(domain)) {
											// Without a fourth field there is no access key, so
											// the domain shares localContainer.
											if(parts.length != 4) {
												log.debug("MPS repository " + parts[0] + " hasn't provided any access key. Will use default mps container.");
												containerMap.put(domain, localContainer);
											}
											else
												createNewMpsContainer("custom_" + ofPackFolder.getName(), new BasicMpsConfig("nc", parts[3], version, domain, null, new String[0], null), false);
										}
										containerMap.get(domain).addCustomRepo(new ModProtectionContainer.CustomRepoParams(domain, version + parts[2], t, ofPackFolder.getPath()));
										return containerMap.get(domain);
									// This falls through like the v2 pair: DIR_V1 survives the
									// null check in the "url" case.
									case "dir":
										t = ModProtectionContainer.RepositoryType.DIR_V1;
									case "url":
										t = t == null ? ModProtectionContainer.RepositoryType.URL_V1 : t;
										if(parts[0].contains("router.php"))
										{
											// This cuts at the character before "router.php". For
											// example, "x/v3/router.php?a" gives "x/v3", then
											// version "v3" and domain "x/".
											domain = parts[0].substring(0, parts[0].indexOf("router.php") - 1);
											version = domain.substring(domain.lastIndexOf("/")+1);
											domain = domain.substring(0, domain.lastIndexOf("/")+1);
											log.debug("Type " + t + " Domain "+parts[0].substring(0, parts[0].indexOf("router.php") - 1) + " MPS version " + version + " Fixed domain " + domain + " Full url " + parts[0] + " Of pack folder path " + ofPackFolder.getPath());
											if(!containerMap.containsKey(domain)) {
												// Unlike v2, a v1 line must carry its key in
												// parts[2].
												if(parts.length != 3) {
													throw new IllegalArgumentException("MPS access key not found for url : " + parts[0]);
												}
												else
												{
													createNewMpsContainer("custom_" + ofPackFolder.getName(), new BasicMpsConfig("nc", parts[2], version, domain, null, new String[0], null), false);
												}
											}
											// For example, "x/v3/router.php?a" gives
											// "v3/router.php?a", relative to the domain.
											fullUrl = version + parts[0].substring(parts[0].lastIndexOf("/"));
											containerMap.get(domain).addCustomRepo(new ModProtectionContainer.CustomRepoParams(domain, fullUrl, t, ofPackFolder.getPath()));
											return containerMap.get(domain);
										}
										else
											throw new IllegalArgumentException("MPS root not found in url : " + parts[0]);
									default:
										throw new IllegalArgumentException("Unsupported encoding type : " + type);
								}
							} else
								throw new IllegalArgumentException("Unsupported encoding type : <no type specified>");
						}
						else if(line.equalsIgnoreCase("DevEnv")) {
							log.info("[MPS] DevEnv detected");
							localContainer.setDevEnv();
						}
					}
				}
			}
			return localContainer;
		} catch (IOException e1) {
			log.fatal("[MPS] Error parsing repositories in " + ofPackFolder.getName() + "...", e1);
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(file);
		}
		return localContainer;
	}

	@Override
	public ThreadedLoadingService.ModLoadingSteps getTaskEndHook() {
		return hook;
	}

	public ModProtectionWorker getWorker() {
		return worker;
	}
}
