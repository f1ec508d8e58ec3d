package fr.bradarix.mps.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.bradarix.acslib.ACsLib;
import fr.bradarix.acslib.api.services.error.ErrorManagerService;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer.RepositoryType;
import fr.bradarix.mps.ModProtectionSystem;
import fr.bradarix.mps.ProtectedJars;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.common.collect.ImmutableMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackFileNotFoundException;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientSideTest
{
	private static final String SEED = "a seed of the client mod";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void client() throws Exception {
		FMLCommonHandler.instance().setSide(Side.CLIENT);
		// Each test gets a fresh folder named game. The launcher pack below was keyed for
		// OtherLauncherGame, so it does not match.
		Minecraft.func_71410_x().field_71412_D = folder.newFolder("game");
	}

	@After
	public void server() {
		// The side is global, so it is put back for the other tests.
		FMLCommonHandler.instance().setSide(Side.SERVER);
	}

	private BasicLocalMpsConfig setup(File jar, RepositoryType type) {
		BasicLocalMpsConfig config = new BasicLocalMpsConfig("mod", null, jar.getPath(), SEED, type);
		new ModProtectionSystem().createNewMpsContainer("client", config, true).setup("Client mod");
		return config;
	}

	@Test
	public void assetsComeDecryptedThroughTheResourcePack() throws Exception {
		// With ResourcesDomains=mod, the asset is read through the last resource pack added.
		File jar = ProtectedJars.make(folder.newFile("assets.jar"), "mod", ProtectedJars.key(SEED, null), "Id=mod\nResourcesDomains=mod",
				ImmutableMap.of("assets/mod/lang/en_us.lang", "item.name=Protected"), "assets/mod/lang/en_us.lang");
		BasicLocalMpsConfig config = setup(jar, RepositoryType.DIR_V1);
		List<?> packs = FMLClientHandler.instance().getResourcePacks();
		MpsResourcePack pack = (MpsResourcePack) packs.get(packs.size() - 1);
		assertEquals("item.name=Protected", IOUtils.toString(pack.func_110590_a(new ResourceLocation("mod", "lang/en_us.lang")), StandardCharsets.UTF_8));
		// pack.mcmeta is not in the jar. The pack supplies one with pack_format 2.
		assertTrue(IOUtils.toString(pack.func_110591_a("pack.mcmeta"), StandardCharsets.UTF_8).contains("\"pack_format\": 2"));
		assertThrows(ResourcePackFileNotFoundException.class, () -> pack.func_110590_a(new ResourceLocation("mod", "missing.png")));
		// getUserId follows the side at call time: the Minecraft value on the client, and server
		// once the side is SERVER.
		assertEquals(Minecraft.func_71410_x().func_110432_I().func_148255_b(), config.getUserId());
		FMLCommonHandler.instance().setSide(Side.SERVER);
		assertEquals("server", config.getUserId());
	}

	@Test
	public void aLauncherPackForAnotherGameFolderIsRefusedAndReported() throws Exception {
		// The key comes from OtherLauncherGame alone, since its 24 Base64 characters leave no room
		// for the seed.
		File jar = ProtectedJars.make(folder.newFile("launcher.jar"), "mod", ProtectedJars.key(SEED, "OtherLauncherGame"), "Id=mod",
				ImmutableMap.of("secret.txt", "the secret"), "secret.txt");
		List<String> errors = ACsLib.getPlatform().provideService(ErrorManagerService.class).getErrors();
		int before = errors.size();
		setup(jar, RepositoryType.DIR_V3);
		assertEquals(before + 1, errors.size());
		// The refusal is reported as an error, not thrown.
		assertTrue(errors.get(before), errors.get(before).contains("This pack is only for a specific launcher/installer."));
	}
}
