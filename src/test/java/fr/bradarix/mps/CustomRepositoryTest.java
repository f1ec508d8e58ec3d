package fr.bradarix.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer.RepositoryType;
import fr.bradarix.mps.core.BasicMpsConfig;
import fr.bradarix.mps.core.MpsResourceContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomRepositoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two repositories, dir and url, under mpsVersion 1.3.4.
	 */
	private File jsonPack(String mainUrl, String accessKey) throws Exception {
		File pack = folder.newFolder();
		Files.write(new File(pack, "MpsRepositories.json").toPath(), ("{\"mainUrl\": \"" + mainUrl + "\", \"accessKey\": \"" + accessKey
				+ "\", \"mpsVersion\": \"1.3.4\", \"repositories\": [{\"type\": \"dir\", \"key\": \"pack.jar\", \"version\": \"1.0\"},"
				+ " {\"type\": \"url\", \"key\": \"other.jar\", \"version\": \"2.0\"}]}").getBytes(StandardCharsets.UTF_8));
		return pack;
	}

	/**
	 * A plain zip holding only MpsRepositories.dnx, with no desc.
	 */
	private File dnxPack(String lines) throws Exception {
		return ProtectedJars.make(folder.newFile(), null, null, "", ImmutableMap.of("MpsRepositories.dnx", lines));
	}

	private File packFolder() throws Exception {
		File mod = folder.newFolder();
		ProtectedJars.make(new File(mod, "pack.jar"), null, null, "", ImmutableMap.of("pack.txt", "the pack text"));
		return mod;
	}

	private static MpsResourceContainer container(ModProtectionSystem mps, String url) {
		// Access key key, no aux URLs, and Startup as the class built at setup.
		return (MpsResourceContainer) mps.createNewMpsContainer("mod", new BasicMpsConfig("1.0", "key", null, url, null, new String[0], Startup.class.getName()), false);
	}

	@Test
	public void aJsonPackRepositoryReachesTheExampleLoader() throws Throwable {
		// The main server serves served.txt under KEY. The other serves pack.txt under no key, and
		// the json pack points at it with key legacy.
		HttpServer main = RemoteServerTest.serve(RemoteServerTest.KEY, RemoteServerTest.modFolder(folder), null);
		HttpServer other = RemoteServerTest.serve("no key", packFolder(), null);
		try {
			String printed = RemoteServerTest.launch("example.MpsExample", "remote", RemoteServerTest.url(main), RemoteServerTest.KEY, jsonPack(RemoteServerTest.url(other), "legacy").getPath());
			// served.txt comes through the main server and pack.txt through the json pack, both
			// read by ExampleStartup's loader.
			assertTrue(printed.contains("served.txt : the served text"));
			assertTrue(printed.contains("pack.txt : the pack text"));
		} finally {
			main.stop(0);
			other.stop(0);
		}
	}

	@Test
	public void aJsonDomainWithAnAccessKeyGetsAContainerThatSetsUp() throws Throwable {
		HttpServer server = RemoteServerTest.serve(RemoteServerTest.KEY, packFolder(), null);
		try {
			RemoteServerTest.launch(NewDomain.class.getName(), jsonPack(RemoteServerTest.url(server), RemoteServerTest.KEY).getPath());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Run through Launch: the json pack's container sets up against the server of its own key.
	 */
	public static class NewDomain
	{
		public static void main(String... args) throws Exception {
			ModProtectionSystem mps = new ModProtectionSystem();
			// setup is never called on given, so the pack text can only come from the json pack's
			// own server.
			MpsResourceContainer given = container(mps, "http://127.0.0.1:1/");
			MpsResourceContainer custom = (MpsResourceContainer) mps.loadCustomRepository(given, new File(args[0]));
			assertNotSame(given, custom);
			Map<String, ModProtectionContainer.CustomRepoParams> repos = custom.getCustomRepos();
			// pack.jar at version 1.0 is filed as get/1.3.4/pack.jar/MS4w. Type dir maps to DIR_V3
			// and url to URL_V3.
			assertEquals(RepositoryType.DIR_V3, repos.get("get/1.3.4/pack.jar/MS4w").getRepositoryType());
			assertEquals(RepositoryType.URL_V3, repos.get("get/1.3.4/other.jar/Mi4w").getRepositoryType());
			custom.setup("Custom");
			assertEquals("the pack text", IOUtils.toString(custom.getSecureLoader().getResourceAsStream("pack.txt"), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void dnxPacksInZips() throws Exception {
		ModProtectionSystem mps = new ModProtectionSystem();
		MpsResourceContainer given = container(mps, "http://127.0.0.1:1/");
		assertSame(given, mps.loadCustomRepository(given, dnxPack("http://127.0.0.1:2/1.3.4 dirv2 /router.php?target=a.jar")));
		assertEquals(RepositoryType.DIR_V2, given.getCustomRepos().get("1.3.4/router.php?target=a.jar").getRepositoryType());
		assertEquals("http://127.0.0.1:2/", given.getCustomRepos().get("1.3.4/router.php?target=a.jar").getDomain());

		// A line of full URL, url and a key gives a new container, with that key and the URL's
		// root as main URL.
		MpsResourceContainer keyed = (MpsResourceContainer) mps.loadCustomRepository(given, dnxPack("http://127.0.0.1:3/1.3.4/router.php?target=b.jar url KEY"));
		assertNotSame(given, keyed);
		assertEquals("KEY", keyed.getConfig().getMpsAccessKey());
		assertEquals("http://127.0.0.1:3/", keyed.getConfig().getMainUrl());
		assertEquals(RepositoryType.URL_V1, keyed.getCustomRepos().get("1.3.4/router.php?target=b.jar").getRepositoryType());
	}

	@Test
	public void badDnxLinesAndASecondContainerForOneUrlAreRefused() throws Exception {
		ModProtectionSystem mps = new ModProtectionSystem();
		MpsResourceContainer given = container(mps, "http://127.0.0.1:1/");
		File noKey = dnxPack("http://127.0.0.1:4/1.3.4/router.php?target=c.jar url");
		// A url line with no key and an unknown type such as ftp are both refused.
		assertThrows(IllegalArgumentException.class, () -> mps.loadCustomRepository(given, noKey));
		File unknownType = dnxPack("http://127.0.0.1:4/1.3.4 ftp /c.jar");
		assertThrows(IllegalArgumentException.class, () -> mps.loadCustomRepository(given, unknownType));
		// given already holds its own URL, so a second container for that URL is refused.
		assertThrows(IllegalStateException.class, () -> mps.addCustomContainer("http://127.0.0.1:1/", given));
	}

	@Test
	public void devEnvBuildsTheStartupClassOfflineWithNoLoader() throws Exception {
		ModProtectionSystem mps = new ModProtectionSystem();
		MpsResourceContainer given = container(mps, "http://127.0.0.1:1/");
		mps.loadCustomRepository(given, dnxPack("DevEnv"));
		// built is static, so it is reset before setup.
		Startup.built = false;
		given.setup("Offline");
		assertTrue(Startup.built);
		assertEquals(null, given.getSecureLoader());
	}

	public static class Startup
	{
		static boolean built;

		public Startup(IMpsClassLoader loader) {
			// True only when built with a null loader.
			built = loader == null;
		}
	}
}
