/*
 * Loads one protected archive from disk and serves its entries, decrypting those its index lists
 * with a key. setup asks the parent worker's setupLocal for the secure loader. addURL records the
 * single repository description. loadRepositories then opens the jar, derives a 16-character key,
 * decrypts the ".desc" index named after the access key and parses it into an MpsRepository.
 * getResourceAsStream and getEntries read from the jar opened there, so they rely on
 * loadRepository having run. On the client, a repository whose index declares resource domains is
 * also registered as a resource pack.
 */
package fr.bradarix.mps.core;

import com.google.common.collect.Sets;

import fr.bradarix.acslib.ACsLib;
import fr.bradarix.acslib.api.services.error.ErrorLevel;
import fr.bradarix.acslib.api.services.error.ErrorManagerService;
import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;
import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.acslib.api.services.mps.ModProtectionService;
import fr.bradarix.mps.ModProtectionSystem;
import fr.bradarix.mps.utils.MpsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.FMLModContainer;
import net.minecraftforge.fml.common.MetadataCollection;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.common.discovery.ContainerType;
import net.minecraftforge.fml.common.discovery.ModCandidate;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class LocalResourcesMpsContainer implements ModProtectionContainer, IMpsClassLoader.Local
{
    /**
     * Set only after the first setup completes; any later call throws instead of asking the worker
     * for another loader.
     */
    private boolean DONE;
    private final String modId;
    private final ModProtectionConfig config;
	private final ModProtectionSystem parent;
	/**
	 * Null until setup returns; getSecureLoader hands out whatever is stored at the time.
	 */
	private IMpsClassLoader secureLoader;
	private MpsRepository repository;
	private RepositoryInformation repositoryInformation;
	/**
	 * Opened by loadRepository and left open, because every later entry lookup and stream is read
	 * from it.
	 */
	private ZipFile file;

    public LocalResourcesMpsContainer(String modId, ModProtectionConfig config, ModProtectionSystem parent) {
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

    @Override
    public IMpsClassLoader getSecureLoader() {
        return secureLoader;
    }
    
	@Override
	public void addCustomRepo(CustomRepoParams params) {
		// The params are ignored; this container reads only the one repository given to addURL.
		ModProtectionSystem.log.warn("LocalResourcesMpsContainer does not support custom repos !");
	}

	@Override
	public void setDevEnv() {
	}

	@Override
	public ModProtectionService getParent() {
		return parent;
	}

    @Override
    public void setup(String modName)
    {
        ModProtectionSystem.log.info("Loading " + modName);

        // The check comes before the worker call, so a repeated setup throws without touching the
        // worker. DONE is set only after setupLocal returns, so if setupLocal throws, setup can be
        // called again.
        if (DONE)
            throw new IllegalStateException("You may setup MPS only once");

        secureLoader = parent.getWorker().setupLocal(this, modName);

        DONE = true;
    }

	@Override
	public void addURL(URL url, RepositoryInformation repositoryInformation) {
		// Only the first description is kept, and a second call throws. The url argument is not
		// stored; the jar is opened later from the description's original url.
		if(this.repositoryInformation == null)
			this.repositoryInformation = repositoryInformation;
		else
			throw new IllegalStateException("Resource already added !");
	}

	@Override
	public void loadRepositories() throws IOException, IllegalAccessException, InvocationTargetException
	{
		// Any exception from loadRepository is caught and logged as fatal. If the description asks
		// for a crash it is rethrown. Otherwise it is reported to the platform error manager and
		// loading continues with repository left unassigned.
		try
		{
			repository = loadRepository(repositoryInformation);
			ModProtectionSystem.log.debug("Loaded repo " + repositoryInformation.getOriginalUrl());
		}
		catch(Exception e)
		{
			// The launcher-encoding flag only changes the log text and adds a note to the reported
			// error.
			boolean launcherEncoding = repositoryInformation.getRepositoryType().isLauncherEncoding();
			ModProtectionSystem.log.fatal("Repository at " + repositoryInformation.getOriginalUrl()
			+ " cannot be loaded, enabled launcher/installer verif : " + launcherEncoding, e);

			if(repositoryInformation.isFailDoCrash())
				throw e;

			ErrorManagerService ems = ACsLib.getPlatform().provideService(ErrorManagerService.class);
			ems.addError("Mod Protection System (MPS)", ModProtectionSystem.getMpsErrorCategory(),
					"Failed to load a repository"+(launcherEncoding ? ". This pack is only for a specific launcher/installer." : ""),
					ErrorLevel.FATAL, "LOCAL Repo at " + repositoryInformation.getOriginalUrl(),
					"Error "+e.getMessage(), null, 500000);
		}
		
		// Reached after success and after a failure that was only reported.
		ModProtectionSystem.log.info("[MPS] Has loaded one local protected dependencies !");
	}

	/**
	 * Builds a key of 16 characters. With launcherEncoding, folder is the game directory's last
	 * path component with its dots removed, then encoded as URL-safe Base64; otherwise it is
	 * empty. With 16 or more characters, one character is taken every length/16 places, e.g. 40
	 * characters give step 2 and indexes 0, 2, ..., 30. Otherwise the whole folder is kept, and
	 * the remaining characters are sampled from the Base64 of url in the same way, e.g. an empty
	 * folder and a 64-character encoding give step 4 and indexes 0, 4, ..., 60.
	 */
	private String getKey(String url, boolean launcherEncoding) throws InvocationTargetException, IllegalAccessException {
        StringBuilder keys = new StringBuilder();

        String folder = "";
        if(launcherEncoding) {
            // The game directory field is read by reflection from the instance returned by the
            // static method.
            File f = (File) ObfuscationReflectionHelper.findField(Minecraft.class, "field_71412_D").get(
                    ObfuscationReflectionHelper.findMethod(Minecraft.class, "func_71410_x", Minecraft.class).invoke(null));
            folder = f.getAbsolutePath();
            // The first cut keeps the last separator and what follows, and the second drops that
            // separator, e.g. "/games/pack" becomes "/pack", then "pack".
            folder = folder.substring(folder.lastIndexOf(File.separator));
            folder = folder.substring(folder.lastIndexOf(File.separator) + File.separator.length());
            // Dots are dropped before encoding, so "my.pack" and "mypack" yield the same key.
            folder = folder.replace(".", "");
            folder = Base64.getUrlEncoder().encodeToString(folder.getBytes(StandardCharsets.UTF_8));
        }
        if(folder.length() >= 16) {
            int step = folder.length() / 16;
            for (int i = 0; i < 16; i++) {
                keys.append(folder, i * step, i * step + 1);
            }
        } else {
            keys.append(folder);
            String encodedUrl = Base64.getUrlEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
            int left = 16 - folder.length();
            int step = encodedUrl.length() / left;
            assert step >= 1 : "Too short url";
            for (int i = 0; i < left; i++) {
                keys.append(encodedUrl, i * step, i * step + 1);
            }
        }
        return keys.toString();
    }

	/**
	 * Copies the whole stream into memory in chunks until read returns -1. It does not close the
	 * input; callers close it themselves.
	 */
	private byte[] read(InputStream resource) throws IOException
    {
        byte[] buffer = new byte[65565];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i;
        while((i = resource.read(buffer, 0, buffer.length)) != -1)
            out.write(buffer, 0, i);
        out.flush();
        out.close();
        return out.toByteArray();
    }

    private MpsRepository loadRepository(RepositoryInformation repositoryInformation) throws IOException, InvocationTargetException, IllegalAccessException
    {
    	file = new JarFile(repositoryInformation.getOriginalUrl());
        
        // The key is sampled from the first auxiliary URL, which in BasicLocalMpsConfig is the
        // seed.
        String key = getKey(config.getAuxUrls()[0], repositoryInformation.getRepositoryType().isLauncherEncoding());

        String descName = config.getMpsAccessKey();

        // The index entry is named after the access key plus ".desc". If it is missing, a
        // FileNotFoundException is thrown, and loadRepositories catches it.
        ZipEntry descEntry = file.getEntry(descName + ".desc");
        InputStream desc = descEntry == null ? null : file.getInputStream(descEntry);

        if (desc == null)
            throw new FileNotFoundException("Cannot load protected file " + descName + " : desc not found " + repositoryInformation.getOriginalUrl());
        try
        {
            byte[] data = read(desc);
            desc.close();
            // The decrypted bytes replace the stream, so the Scanner below parses plain text. A
            // read failure here becomes a RuntimeException naming the index.
            data = MpsUtils.decrypt(key, data, null);
            desc = new ByteArrayInputStream(data);
        } catch (IOException e)
        {
            throw new RuntimeException("Cannot decode desc file of " + descName, e);
        }
        
        Scanner sc = new Scanner(desc);
        
        String repoId = "";
        Set<String> repoResDomains = null;

        Map<String, String> files = new HashMap<>();

        // Lines without "=" are ignored. The key names are compared with matches on literal
        // patterns, which needs the whole name to be equal. "Main" is skipped with a warning. "Id"
        // sets repoId. "ResourcesDomains" becomes a set split on spaces. Every other line maps an
        // entry name to its key, and extra "=" pieces are joined back, e.g. "a.class=xy=z" maps
        // "a.class" to "xy=z". The -1 limit keeps empty pieces, so "a=" maps to "".
        while (sc.hasNextLine())
        {
            String s = sc.nextLine();
            if (s.contains("="))
            {
                String[] sp = s.split("=", -1);
                if (sp[0].matches("Main"))
                {
                	ModProtectionSystem.log.warn("Skipping old option \"Main\" in mps pack "+descName);
                	continue;
                }
                if(sp[0].matches("Id")) {
                    repoId = sp[1];
                    continue;
                }
                if(sp[0].matches("ResourcesDomains")) {
                    repoResDomains = Sets.newHashSet(sp[1].split(" "));
                    continue;
                }
                StringBuilder k = new StringBuilder(sp[1]);
                if (sp.length > 2)
                    for (int i = 2; i < sp.length; i++)
                        k.append("=").append(sp[i]);
                files.put(sp[0], k.toString());
            }
        }
        desc.close();

        // No directory name is given; repoResDomains stays null if the index had no
        // "ResourcesDomains" line.
        MpsRepository repository = new MpsRepository(this, null, files, repoResDomains);

        // Only a client with declared domains registers a pack. The descriptor takes its modid
        // from "Id" (empty if absent) and its name from the file path, and its version is fixed to
        // "1.0". A failure here is only logged, so the repository is still returned.
        if(FMLCommonHandler.instance().getSide().isClient() && repoResDomains != null) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("modid", repoId);
                map.put("name", repositoryInformation.getOriginalUrl());
                map.put("version", "1.0");
                File resourceFile = new File(repositoryInformation.getOriginalUrl());
                FMLModContainer container = new MpsResourcePack.Container("fr.bradarix.mps.ModProtectionSystem", new ModCandidate(resourceFile, resourceFile, ContainerType.JAR), map, repository);
                container.bindMetadata(MetadataCollection.from(null, ""));
                FMLClientHandler.instance().addModAsResource(container);
            } catch (Exception e) {
            	ModProtectionSystem.log.error("[MPS] Failed to add textures and models of protected pack : " + descName, e);
            }

            ModProtectionSystem.log.debug("[MPS] Added resource pack : " + descName);
        }
        
        return repository;
    }

	@Override
    public InputStream getResourceAsStream(String name) {
		// Returns null when the jar has no such entry. An entry with a key in the index is
		// returned as decrypted in-memory bytes; any other entry is returned as the raw jar
		// stream.
		InputStream s = null;
		ZipEntry entry = file.getEntry(name);
		if(entry == null)
			return null;
		try {
			s = file.getInputStream(entry);
		} catch (IOException e) {
			throw new RuntimeException("Cannot find "+name+" in "+repositoryInformation.getOriginalUrl(), e);
		}
		byte[] data = getProtectedBytes(name, name, s);
		if(data != null)
			s = new ByteArrayInputStream(data);
		return s;
	}

	@Override
	public byte[] reconcile(byte[] bc, byte[] bi, int cLength, int iLength) {
		// Returns an empty array whatever the inputs are.
		return new byte[0];
	}

	@Override
	public Enumeration<? extends ZipEntry> getEntries() {
		// Lists every jar entry, whether or not the index gives it a key.
		return file.entries();
	}

	private byte[] getProtectedBytes(String name, String fileName, InputStream s) {
		byte[] data;
        // "0" is what MpsRepository returns for names not in the index, so such entries yield null
        // and the caller keeps the raw stream. Otherwise the stream is read fully, closed and
        // decrypted with the entry's own key. Any failure becomes a RuntimeException naming
        // fileName.
        String k = repository.getRes(name);
    	if (!k.equals("0"))
        {
            ModProtectionSystem.log.debug("[MPS] Decoding " + name + " (" + fileName + ") ! In "+repositoryInformation.getOriginalUrl());
            // Matches the 16-character length that getKey produces.
            assert k.length() == 16;
            try
            {
                data = read(s);
                s.close();
                data = MpsUtils.decrypt(k, data, null);
                return data;
            } catch (Exception e)
            {
                throw new RuntimeException("Cannot decode " + fileName, e);
            }
        }
    	ModProtectionSystem.log.debug("[MPS] " + name + " (" + fileName + ") not ciphered in "+repositoryInformation.getOriginalUrl());
            return null;
	}
}
