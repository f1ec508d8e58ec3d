package fr.bradarix.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.bradarix.acslib.ACsLib;
import fr.bradarix.acslib.api.services.error.ErrorManagerService;
import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;
import fr.bradarix.acslib.api.services.mps.ModProtectionContainer;
import fr.bradarix.mps.core.BasicLocalMpsConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.common.collect.ImmutableMap;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalJarTest
{
	/**
	 * The desc key is made from this seed with no launcher folder, as key(SEED, null) below.
	 */
	static final String SEED = "a seed of the local mod";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static ModProtectionContainer setup(File jar, ModProtectionContainer.RepositoryType type) {
		ModProtectionContainer container = new ModProtectionSystem().createNewMpsContainer("local", new BasicLocalMpsConfig("mod", null, jar.getPath(), SEED, type), true);
		container.setup("Local mod");
		return container;
	}

	@Test
	public void listedEntriesComeDecryptedOthersAsStored() throws Exception {
		// Only secret.txt is listed, so it alone is encrypted and plain.txt is stored as is.
		File jar = ProtectedJars.make(folder.newFile("mod.jar"), "mod", ProtectedJars.key(SEED, null), "Id=mod",
				ImmutableMap.of("secret.txt", "the secret", "plain.txt", "the plain text"), "secret.txt");
		IMpsClassLoader loader = setup(jar, ModProtectionContainer.RepositoryType.DIR_V1).getSecureLoader();
		assertEquals("the secret", IOUtils.toString(loader.getResourceAsStream("secret.txt"), StandardCharsets.UTF_8));
		assertEquals("the plain text", IOUtils.toString(loader.getResourceAsStream("plain.txt"), StandardCharsets.UTF_8));
		// An absent entry gives null, not an exception.
		assertNull(loader.getResourceAsStream("missing.txt"));
	}

	@Test
	public void aDescOfAnotherSeedIsReportedNotThrown() throws Exception {
		File jar = ProtectedJars.make(folder.newFile("other.jar"), "mod", ProtectedJars.key("another seed of a mod", null), "Id=mod",
				ImmutableMap.of("secret.txt", "the secret"), "secret.txt");
		// The error list is shared across tests in the JVM, so the count is taken before setup.
		List<String> errors = ACsLib.getPlatform().provideService(ErrorManagerService.class).getErrors();
		int before = errors.size();
		// A desc key from another seed fails the load, which adds one error instead of throwing.
		setup(jar, ModProtectionContainer.RepositoryType.DIR_V1);
		assertEquals(before + 1, errors.size());
		assertTrue(errors.get(before), errors.get(before).contains("Failed to load a repository (LOCAL Repo at " + jar.getPath()));
	}
}
