package fr.bradarix.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SslTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void keytool(String... args) throws Exception {
		// This uses the running JVM's keytool. storepass changeit matches the password serve
		// passes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storepass", "changeit"));
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void httpsLoadsOnlyWithTheServerCertificateInTheConfig() throws Throwable {
		File store = new File(folder.getRoot(), "server.p12");
		File certificate = new File(folder.getRoot(), "server.pem");
		keytool("-genkeypair", "-alias", "mps", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-keypass", "changeit");
		keytool("-exportcert", "-rfc", "-alias", "mps", "-keystore", store.getPath(), "-file", certificate.getPath());
		HttpServer server = RemoteServerTest.serve(RemoteServerTest.KEY, RemoteServerTest.modFolder(folder), store);
		String url = RemoteServerTest.url(server);
		try {
			// This must run first, because a certificate installed by a later launch stays trusted
			// for the rest of the JVM.
			Throwable e = assertThrows(Throwable.class, () -> RemoteServerTest.launch("example.MpsExample", "remote", url, RemoteServerTest.KEY, url));
			assertEquals("fr.bradarix.mps.utils.ProtectionException", e.getClass().getName());
			assertTrue(e.getCause() instanceof SSLHandshakeException);
			// The .pem path is read as a certificate, not taken as a pack.
			assertTrue(RemoteServerTest.launch("example.MpsExample", "remote", url, RemoteServerTest.KEY, certificate.getPath()).contains("served.txt : the served text"));
		} finally {
			server.stop(0);
		}
	}
}
