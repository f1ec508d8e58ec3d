package fr.bradarix.mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.bradarix.mps.utils.MpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import mpsserver.MpsServer;
import net.minecraft.launchwrapper.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteServerTest
{
	/**
	 * Base64 of a 23-byte text. The served answer decrypts with that text's first 16 characters,
	 * 0123456789abcdef, below.
	 */
	static final String KEY = Base64.getEncoder().encodeToString("0123456789abcdef-remote".getBytes(StandardCharsets.UTF_8));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		server = serve(KEY, modFolder(folder), null);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static File modFolder(TemporaryFolder folder) throws Exception {
		File mod = folder.newFolder();
		ProtectedJars.make(new File(mod, "served.jar"), null, null, "", ImmutableMap.of("served.txt", "the served text"));
		return mod;
	}

	static HttpServer serve(String key, File modFolder, File keyStore) throws Exception {
		// Port 0 takes a free port, and a null keyStore serves plain HTTP. changeit matches the
		// store password of SslTest's keytool.
		return MpsServer.start(0, key, modFolder, keyStore, "changeit");
	}

	static String url(HttpServer server) {
		// The trailing slash is kept, since paths such as 1.3.4/home.php are appended directly.
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static String closedUrl() throws IOException {
		// The socket is closed on return, leaving a port that nothing in this test listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/**
	 * Runs a main class through Launch, as the game runs mods, and gives what it printed.
	 */
	static String launch(String... args) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The captured output is echoed to the real stdout even when Launch throws, but
			// returned only on success.
			Launch.main(args);
		} finally {
			System.setOut(out);
			out.print(printed.toString("UTF-8"));
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void theStartupClassReadsTheServedResource() throws Throwable {
		assertTrue(launch("example.MpsExample", "remote", url(server), KEY).contains("served.txt : the served text"));
	}

	@Test
	public void aFailingMainUrlMovesOnToTheAuxUrl() throws Throwable {
		// A closed main URL falls back to the aux URL.
		assertTrue(launch("example.MpsExample", "remote", closedUrl(), KEY, url(server)).contains("served.txt : the served text"));
		// A main server whose answer fails after the "Loading files" step.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", exchange -> {
			// Content length 4 matches the 4 bytes of 200;, an answer with nothing after the
			// status.
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("200;".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		broken.start();
		try {
			assertTrue(launch("example.MpsExample", "remote", url(broken), KEY, url(server)).contains("served.txt : the served text"));
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void aKeyRefusedByBothUrlsEndsInProtectionException() {
		String otherKey = Base64.getEncoder().encodeToString("fedcba9876543210-other".getBytes(StandardCharsets.UTF_8));
		// The same server is both main and aux URL, so both refuse the key.
		Throwable e = assertThrows(Throwable.class, () -> launch("example.MpsExample", "remote", url(server), otherKey, url(server)));
		assertEquals("fr.bradarix.mps.utils.ProtectionException", e.getClass().getName());
		// The server's answer is carried in the exception message.
		assertTrue(e.getMessage(), e.getMessage().contains("403;unknown access key"));
	}

	@Test
	public void unreachableUrlsOnAServerEndInNoInternetConnection() {
		Throwable e = assertThrows(RuntimeException.class, () -> launch("example.MpsExample", "remote", closedUrl(), KEY, closedUrl()));
		assertEquals("Cannot load Example mod files : no internet connection", e.getMessage());
		// With no aux URL, the message is the same.
		e = assertThrows(RuntimeException.class, () -> launch("example.MpsExample", "remote", closedUrl(), KEY));
		assertEquals("Cannot load Example mod files : no internet connection", e.getMessage());
	}

	@Test
	public void anAlteredPayloadFailsTheSignatureCheck() throws Exception {
		// The answer is status;payload, with the payload in Base64.
		String[] answer = new String(MpsUtils.readUrl(new URL(url(server) + "1.3.4/home.php?access_key=" + KEY)), StandardCharsets.UTF_8).split(";");
		byte[] payload = Base64.getDecoder().decode(answer[1]);
		// The last 256 bytes, the size of an RSA 2048 signature, are the signature. The rest is
		// the encrypted data.
		byte[] data = Arrays.copyOf(payload, payload.length - 256);
		byte[] signature = Arrays.copyOfRange(payload, payload.length - 256, payload.length);
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE }, Arrays.copyOf(MpsUtils.decrypt("0123456789abcdef", data, signature), 4));
		// Flipping one bit of the data fails the signature before any decryption.
		data[0] ^= 1;
		IOException e = assertThrows(IOException.class, () -> MpsUtils.decrypt("0123456789abcdef", data, signature));
		assertEquals("Bad MPS signature", e.getMessage());
	}
}
