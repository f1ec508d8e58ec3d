package example;

import fr.bradarix.acslib.ACsLib;
import fr.bradarix.acslib.api.services.error.ErrorManagerService;
import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.mps.ModProtectionSystem;
import fr.bradarix.mps.core.BasicLocalMpsConfig;
import fr.bradarix.mps.core.BasicMpsConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.resources.AbstractResourcePack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The start, run through launchwrapper's Launch: does the host's part for one protected mod, as
 * ACsLib and the game do.
 * [--client domain:path] local jar seed descName repositoryType entry...
 * [--client domain:path] remote mpsUrl accessKey [auxUrl] [pack folder or zip]... [certificate.pem]...
 */
public class MpsExample
{
	/**
	 * Too few arguments throw IndexOutOfBoundsException: local reads indexes 1 to 4, remote reads
	 * 1 and 2.
	 */
	public static void main(String[] args) throws IOException {
		List<String> arguments = new ArrayList<>(Arrays.asList(args));
		String asset = null;
		// --client is only seen as the first argument, and the side is set before any container is
		// built.
		if (arguments.get(0).equals("--client")) {
			FMLCommonHandler.instance().setSide(Side.CLIENT);
			arguments.remove(0);
			asset = arguments.remove(0);
		}
		ModProtectionSystem mps = new ModProtectionSystem();
		ModProtectionConfig config;
		ModProtectionContainer container;
		if (arguments.get(0).equals("local")) {
			// The argument order differs from the constructor's: descName is index 3, jar 1, seed
			// 2. An unknown repository type name throws IllegalArgumentException.
			config = new BasicLocalMpsConfig(arguments.get(3), null, arguments.get(1), arguments.get(2), ModProtectionContainer.RepositoryType.valueOf(arguments.get(4)));
			container = mps.createNewMpsContainer("example", config, true);
			container.setup("Example mod");
			// A failed local load is reported, not thrown, so only an empty error list lets
			// entries be read. Earlier errors in the same JVM also block it.
			if (ACsLib.getPlatform().provideService(ErrorManagerService.class).getErrors().isEmpty())
				for (String entry : arguments.subList(5, arguments.size()))
					print(entry, container.getSecureLoader().getResourceAsStream(entry));
		} else {
			List<String> auxUrls = new ArrayList<>();
			List<String> certificates = new ArrayList<>();
			List<File> packs = new ArrayList<>();
			// Anything after the access key that starts with http, https included, is an aux URL.
			// A .pem name is read as certificate text, and anything else is a pack.
			for (String argument : arguments.subList(3, arguments.size()))
				if (argument.startsWith("http"))
					auxUrls.add(argument);
				else if (argument.endsWith(".pem"))
					certificates.add(FileUtils.readFileToString(new File(argument), StandardCharsets.UTF_8));
				else
					packs.add(new File(argument));
			// Index 2 is the access key and index 1 the main URL. Empty arrays, never null, stand
			// for none.
			config = new BasicMpsConfig("1.0", arguments.get(2), null, arguments.get(1), auxUrls.toArray(new String[0]),
					certificates.toArray(new String[0]), ExampleStartup.class.getName());
			container = mps.createNewMpsContainer("example", config, false);
			// Packs are added before setup, and the container each call returns is not kept.
			for (File pack : packs)
				mps.loadCustomRepository(container, pack);
			container.setup("Example mod");
			// The loader is null after an offline load.
			System.out.println("Secure loader : " + (container.getSecureLoader() == null ? "none" : container.getSecureLoader().getClass().getName()));
		}
		if (asset != null) {
			System.out.println("User id : " + config.getUserId());
			// The limit of 2 keeps any later colon in the path. An asset with no colon fails on
			// location[1].
			String[] location = asset.split(":", 2);
			for (AbstractResourcePack pack : FMLClientHandler.instance().getResourcePacks())
				print(pack.func_130077_b() + " " + asset, pack.func_110590_a(new ResourceLocation(location[0], location[1])));
		}
	}

	/**
	 * A null stream prints missing. Otherwise the whole stream is read as UTF-8.
	 */
	static void print(String name, InputStream input) throws IOException {
		System.out.println(name + " : " + (input == null ? "missing" : IOUtils.toString(input, StandardCharsets.UTF_8)));
	}
}
