package fr.bradarix.acslib.api.services.mps;

import fr.bradarix.mps.core.RepositoryInformation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

/**
 * Stand-in for ACsLib's MPS API: the loader that serves a mod's protected files.
 */
public interface IMpsClassLoader
{
	void addURL(URL url, RepositoryInformation information);

	void loadRepositories() throws IOException, ReflectiveOperationException;

	InputStream getResourceAsStream(String name);

	interface Local extends IMpsClassLoader
	{
		byte[] reconcile(byte[] bc, byte[] bi, int cLength, int iLength);

		Enumeration<? extends ZipEntry> getEntries();
	}
}
