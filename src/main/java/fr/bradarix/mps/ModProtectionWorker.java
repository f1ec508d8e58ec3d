package fr.bradarix.mps;

import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;
import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.loadingscreen.client.BetterStatusBar;
import fr.bradarix.mps.core.LocalResourcesMpsContainer;
import fr.bradarix.mps.core.MpsResourceContainer;
import fr.bradarix.mps.core.RepositoryInformation;
import fr.bradarix.mps.utils.MpsUtils;
import fr.bradarix.mps.utils.ProtectionException;
import fr.bradarix.mps.utils.SSLHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Base64;
import java.util.Map;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiErrorScreen;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.client.CustomModLoadingErrorDisplayException;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.ProgressManager;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class ModProtectionWorker
{
	private static String MESSAGE;
	/**
	 * One static flag guards both setup methods across all instances. It is cleared in their
	 * finally blocks, so a failed setup does not block the next one.
	 */
	private static volatile boolean alreadyWorking;

	public IMpsClassLoader setupRemote(MpsResourceContainer container, boolean devEnv, String modDisplayName) {
		if (alreadyWorking)
			throw new IllegalStateException("Already loading protected files :c");
		alreadyWorking = true;
		MESSAGE = "Initializing";
		BetterStatusBar.set(s -> s.contains("MPS setup"), () -> modDisplayName + " - Protection setup", () -> MESSAGE, true);
		ProgressManager.ProgressBar bar = null;
		IMpsClassLoader loader = null;
		try {
			if (devEnv) {
				if (container.getConfig().getSSLCerts().length > 0 && SSLHelper.shouldInstallCert())
					SSLHelper.installCertificates(container.getConfig().getSSLCerts()[0], container.getConfig().getSSLCerts().length >= 2 ? container.getConfig().getSSLCerts()[1] : null);
				MESSAGE = "Offline load";
				offlineLoadProtectedFiles(container.getConfig().getStartupClass());
			} else {
				// Four steps are used: SSL, Session start, and then "Loading files" and "Load
				// repositories" inside downloadProtectedFiles.
				bar = ProgressManager.push("MPS setup : " + modDisplayName, 4, true);
				bar.step("SSL");
				MESSAGE = "Configuring SSL";
				if (container.getConfig().getSSLCerts().length > 0 && SSLHelper.shouldInstallCert())
					SSLHelper.installCertificates(container.getConfig().getSSLCerts()[0], container.getConfig().getSSLCerts().length >= 2 ? container.getConfig().getSSLCerts()[1] : null);
				bar.step("Session start");
				try {
					MESSAGE = "Loading " + modDisplayName + " files - " + container.getCustomRepos().size() + " repositories";
					loader = downloadProtectedFiles(container.getConfig(), container.getCustomRepos(), bar, false);
				} catch (Exception e) {
					// Only a ProtectionException flagged retry-with-aux, or any other exception,
					// moves on to the mirror. With no aux URL configured, the exception goes on.
					if (e instanceof ProtectionException && !((ProtectionException) e).isRetryWithAux())
						throw e;
					else {
						MESSAGE = "Connect error : trying mirror host";
						FMLCommonHandler.instance().processWindowMessages();
						e.printStackTrace();
						if (container.getConfig().getAuxUrls() != null && container.getConfig().getAuxUrls().length > 0) {
							ModProtectionSystem.log.fatal("Failed to connect to mps address " + container.getConfig().getMainUrl() + ", trying the aux one");
							loader = downloadProtectedFiles(container.getConfig(), container.getCustomRepos(), bar, true);
						} else
							throw e;
					}
				}
			}
		} catch (ConnectException | UnknownHostException e) {
			// The stack trace is cleared so the fatal log shows only the message for a plain
			// network failure.
			e.setStackTrace(new StackTraceElement[0]);
			ModProtectionSystem.log.fatal("Internet connection error in MPS for " + modDisplayName, e);
			MESSAGE = "Cannot load " + modDisplayName + " files : no internet connection";
			BetterStatusBar.set(s -> s.contains("MPS setup"), () -> TextFormatting.RED + modDisplayName + " - Protection error", () -> MESSAGE, false);
			// handleConnectError is client-only and always throws, so the RuntimeException below
			// is reached only on a server.
			if (FMLCommonHandler.instance().getSide().isClient())
			{
				handleConnectError(modDisplayName, e);
			}
			throw new RuntimeException("Cannot load " + modDisplayName + " files : no internet connection");
		} catch (ProtectionException e) {
			throw e;
		} catch (Throwable e) {
			throw new ProtectionException("Cannot load MPS files", e, false);
		} finally {
			try {
				if (bar != null) {
					// Forge refuses to pop an unfinished ProgressBar, so remaining steps are
					// consumed first. Otherwise an early failure would turn into an
					// IllegalStateException here.
					while (bar.getStep() != bar.getSteps()) {
						ModProtectionSystem.log.warn("Bar not finished : " + bar.getTitle() + " : " + bar.getMessage());
						bar.step("Error, finishing bar");
					}
					ProgressManager.pop(bar);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			alreadyWorking = false;
		}
		// The status bar reset and message clear run only on success. Any exception skips them.
		BetterStatusBar.reset();
		MESSAGE = null;
		return loader;
	}

	public IMpsClassLoader setupLocal(LocalResourcesMpsContainer container, String modDisplayName) {
		if (alreadyWorking)
			throw new IllegalStateException("Already loading protected files :c");
		alreadyWorking = true;
		MESSAGE = "Initializing";
		BetterStatusBar.set(s -> s.contains("MPS setup"), () -> modDisplayName + " - Protection setup", () -> MESSAGE, true);
		// Two steps are used: "Session start" here and "Load repositories" in
		// loadLocalProtectedFiles.
		ProgressManager.ProgressBar bar = ProgressManager.push("MPS setup : " + modDisplayName, 2, true);
		try {
			bar.step("Session start");
			MESSAGE = "Loading " + modDisplayName + " local files";
			loadLocalProtectedFiles(container.getConfig(), container, bar);
		}catch (ProtectionException e) {
			throw e;
		} catch (Throwable e) {
			throw new ProtectionException("Cannot load local MPS files", e, false);
		} finally {
			ProgressManager.pop(bar);
			alreadyWorking = false;
		}
		BetterStatusBar.reset();
		MESSAGE = null;
		return container;
	}

	@SideOnly(Side.CLIENT)
	private void handleConnectError(String modDisplayName, Exception e) {
		try {
			// This keeps the window pumping messages for about 60 seconds before the error screen
			// exception is thrown.
			for (int i = 0; i < 60; i++) {
				FMLCommonHandler.instance().processWindowMessages();
				Thread.sleep(1000);
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		throw new CustomModLoadingErrorDisplayException("Cannot load " + modDisplayName + " files : no internet connection", e) {
			@Override
			public void initGui(GuiErrorScreen errorScreen, FontRenderer fontRenderer) {

			}

			@Override
			public void drawScreen(GuiErrorScreen errorScreen, FontRenderer fontRenderer, int mouseRelX, int mouseRelY, float tickTime) {
				errorScreen.func_73732_a(fontRenderer,
						"Impossible de charger les fichiers de " + modDisplayName + " !",
						errorScreen.field_146294_l / 2, errorScreen.field_146295_m / 2 - 20,
						16755370);
				errorScreen.func_73732_a(fontRenderer, "VÃ©rifiez votre connection internet !",
						errorScreen.field_146294_l / 2, errorScreen.field_146295_m / 2 - 2,
						16777215);
			}
		};
	}

	private IMpsClassLoader downloadProtectedFiles(ModProtectionConfig config, Map<String, ModProtectionContainer.CustomRepoParams> customRepos, ProgressManager.ProgressBar bar, boolean isAux) throws Throwable {
		String mpsURL = isAux ? config.getAuxUrls()[0] : config.getMainUrl();
		// mpsURL is expected to end with a separator, such as a domain built with a trailing "/",
		// since the version is appended directly.
		URL requestUrl = new URL(mpsURL + config.getMpsVersion() + "/home.php?access_key=" + config.getMpsAccessKey());
		byte[] response = MpsUtils.readUrl(requestUrl);
		String responseInString = new String(response, StandardCharsets.UTF_8);
		// The expected answer is "status;payload;target;target...". Field 0 must contain "200",
		// and field 1 is the Base64 payload.
		if (responseInString.contains(";")) {
			String[] responseData = responseInString.split(";");
			if (responseData[0].contains("200")) {
				// A mirror retry skips the steps that the main URL's attempt has taken already.
				if (bar.getStep() < bar.getSteps() - 1)
					bar.step("Loading files");
				// The decoded access key must contain "-". Otherwise substring receives -1 and
				// throws StringIndexOutOfBoundsException.
				String keyPrefix = new String(Base64.getDecoder().decode(config.getMpsAccessKey().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
				keyPrefix = keyPrefix.substring(0, keyPrefix.indexOf("-"));
				byte[] decoded = Base64.getDecoder().decode(responseData[1]);
				// The payload's last 256 bytes are the signature. For example, 1280 decoded bytes
				// give 1024 data bytes and 256 signature bytes. Fewer than 256 bytes makes the
				// array size negative.
				int signatureSize = 256;
				byte[] downloadedData = new byte[decoded.length - signatureSize];
				byte[] extractedSignature = new byte[signatureSize];
				System.arraycopy(decoded, 0, downloadedData, 0, downloadedData.length);
				System.arraycopy(decoded, downloadedData.length, extractedSignature, 0, signatureSize);
				decoded = MpsUtils.decrypt(keyPrefix, downloadedData, extractedSignature);
				ModProtectionSystem.log.debug("[MPS] Signature check passed");
				URLClassLoader loader;
				try {
					// The class is defined through reflection on the launch class loader so that
					// it shares the loader of the mod classes it serves.
					final Method method = ReflectionHelper.findMethod(SecureClassLoader.class, "defineClass", "defineClass",
							String.class, byte[].class, int.class, int.class, CodeSource.class);
					final Class<?> clazz = (Class<?>) method.invoke(Launch.classLoader, "fr.bradarix.mps.impl.EncryptedMPSResourceLoader",
							decoded, 0, decoded.length, null);
					loader = (URLClassLoader) clazz.getConstructor(ModProtectionConfig.class, URL[].class).newInstance(config,
							((LaunchClassLoader) ModProtectionSystem.class.getClassLoader()).getSources().toArray(new URL[0]));
				}
				catch (InvocationTargetException e) {
					// The constructor's own exception is unwrapped so the real cause is reported.
					throw new ProtectionException("(0x2b) Couldn't load MPS resource loader", e.getCause(), true);
				}
				catch (Exception e) {
					throw new ProtectionException("(0x2a) Couldn't load MPS resource loader", e, true);
				}
				if (!(loader instanceof IMpsClassLoader))
					throw new ProtectionException("(0x3) Couldn't load MPS resource loader", null, true);
				ModProtectionSystem.log.debug("[MPS] Loaded MPS resource loader");

				// ----------------------
				// Adding java URLs to mps classloader
				// ----------------------
				String modVersion = new String(Base64.getEncoder().encode(config.getModVersion().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
				// Fields from index 2 onward are repository targets. Empty ones, such as from a
				// trailing ";", are skipped.
				for (int i = 2; i < responseData.length; i++) {
					if (!responseData[i].isEmpty()) {
						URL u = new URL(mpsURL + config.getMpsVersion() + "/router.php?mod_version=" + modVersion + "&target=" + responseData[i]);
						// When loading from the mirror, the main-URL form is still recorded as the
						// original URL.
						String originalURL = !config.getMainUrl().equals(mpsURL) ? config.getMainUrl() + config.getMpsVersion() + "/router.php?mod_version=" + modVersion + "&target=" + responseData[i] : u.toString();
						ModProtectionSystem.log.debug("Add url " + mpsURL);
						((IMpsClassLoader) loader).addURL(u, new RepositoryInformation(u, originalURL, null, ModProtectionContainer.RepositoryType.MOD, false));
					}
				}
				//Add custom repositories to new classloader
				for (Map.Entry<String, ModProtectionContainer.CustomRepoParams> customRepo : customRepos.entrySet()) {
					ModProtectionSystem.log.debug("Add custom " + customRepo.getKey() + " " + customRepo.getValue());
					String original = customRepo.getValue().getDomain() + customRepo.getKey();
					// This swaps the main-URL prefix for the host in use, so custom repositories
					// follow a switch to the mirror.
					URL url = new URL(original.replace(config.getMainUrl(), mpsURL));
					((IMpsClassLoader) loader).addURL(url, new RepositoryInformation(url, original, customRepo.getValue().getDirName(), customRepo.getValue().getRepositoryType(), false));
				}

				// ----------------------
				// Initializing classloader
				// ----------------------
				if (bar.getStep() < bar.getSteps())
					bar.step("Load repositories");
				try {
					((IMpsClassLoader) loader).loadRepositories();
				} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalArgumentException | InvocationTargetException e) {
					// The third argument marks retry-with-aux. Reflection and class-loading
					// failures allow the mirror retry, and other failures do not.
					throw new ProtectionException("(0x4b) Couldn't load MPS resources !", e, true);
				} catch (Exception e) {
					throw new ProtectionException("(0x4a) Couldn't load MPS resources !", e, false);
				}
				return (IMpsClassLoader) loader;
			} else
				throw new ProtectionException("[0x1] Bad MPS server answer, check your key and dependencies validity : " + responseInString, null, true);
		} else
			throw new ProtectionException("[0x0] Bad MPS server answer, check your key and dependencies validity : " + responseInString, null, true);
	}

	private void loadLocalProtectedFiles(ModProtectionConfig config, IMpsClassLoader.Local loader, ProgressManager.ProgressBar bar) {
		bar.step("Load repositories");
		try {
			// The config value is an ordinal into RepositoryType.values(). An out-of-range value
			// throws and is wrapped as 0x4 below.
			RepositoryInformation information = new RepositoryInformation(null, config.getMainUrl(), null, ModProtectionContainer.RepositoryType.values()[config.getLocalRepoType()], false);
			loader.addURL(null, information);
			loader.loadRepositories();
			return;
		} catch (InvocationTargetException e) {
			throw new ProtectionException("(0x4) Couldn't load MPS resources !", e.getCause(), false);
		} catch (Exception e) {
			throw new ProtectionException("(0x4) Couldn't load MPS resources !", e, false);
		}
	}

	private void offlineLoadProtectedFiles(String protectedClassName) throws Throwable {
		if (protectedClassName != null)
			try {
				// The offline path builds the startup class directly with a null loader, and does
				// nothing when no class name is configured. Its constructor's exception is
				// rethrown unwrapped.
				Class.forName(protectedClassName).getConstructor(IMpsClassLoader.class).newInstance((Object) null);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
	}
}
