package mpsserver;

import com.google.common.primitives.Bytes;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the MPS server, a program of its own, listening on 127.0.0.1:
 * port, access key, mod folder [, PKCS12 keystore and its password, to answer over https].
 * home.php hands out the encrypted and signed loader class with the folder's files as targets, to
 * the access key it was started with; router.php and get/version/key/version serve a file of the
 * folder.
 */
public class MpsServer
{
	private static final String PRIVATE_KEY = "MIIEuwIBADANBgkqhkiG9w0BAQEFAASCBKUwggShAgEAAoIBAQDeMcsVj062pKFdhHJUaDdepZ+RwVrrjAEuhITRPXte2Mjm5nUD4+nZEhoZfbVf/YkfMLI7Hu0aRXURDF2dlh8J0IcZQ77xfk6xlJaXu6rQa4Pj+71cme9IFG6TXG2anB3Kf3W6m95yI/Rw3OZCv9Ifu5NxJJPdZGzuG2uEiOBsL+/UTDqCo6pz7kxVaruWCEsH/SRT53FxxNOsuU7jzhOjjXhKAx1plYcxgIpvTZ7KR2DYYCiCFvHwPtQl4974B4BhuSvXRh4nyFd9JgSM3dJJ7o6KuPIYHtHpLha2oS8HFzffn+1GRsrPlYsLVFHwJCUgaSKtirEsldSANlD8AkDhAgMBAAECgf9pTzBHB6TxlmrkkoxIH8dzvwviCRe5NqIDaiDeYEVuA/veyVtXJ1kDiOYrLr7IFWI9Zixog5UyM7lIWz6uHHiZg5EvEuzCMxsZD1Ol6/cJe+uxd57y71fO0eBBTOKlugMPTASAbV+rZAnMHuZYvJGFI2ITk0KBq8H1GF8yca1BmJRdbtOTv1I13UtEWS+CerGyHxEJrIBXbeToaz4mTSxBh5UfZRXJMdRJKdxKzKNFO8O5+AtSkWmq8ZEwhz2dKpvBq3wBRtMhBHinCrGlh23BOYQIY7IS+nuYsQIF72zX3AIKg0Pe28B+mjvE871m/GJyiyVeZ760M6ajEvHrkJECgYEA+w2shyig+xl6f2vbHeGkeH678X7QqoG28ANIiAyCGu+tIBjTjEpQDqDK3jPtYj6kiuY7OPeZsGMt3czox1/2nfxMbq/+CpuouyGJonRE8e19S6rgwI7moCerZpAE04Xi0ANekt4VYpWqFEfAaVtaCBYLp9nrUZ5KUDqkN1tBYvcCgYEA4pKNttjMvuo8lRMbUgxOSyJCZz5tjTwoHgcFjsjJLmI35OHC0iW2z3az9R3aDfsHVVPC9UF2FAroYPe5eyl+ISbyj2wBZxZNdxN+0SvRrzweZ5sfGKVV9t9id8kxNrKJ0ZCbbrJ7WLZb3KkqCv+Q5JDYthat5w/QZPattRGcrOcCgYEA4ZJOs35w7kzdQQIi9f1ZLx8INZtxV9KHEa6RjBRZDmTN1GoaIhJfTlVxEifsIfsREvB8w9nNEKx8eK71dLanuxoHfujIxLVJ7SHcLch0bj+p9cQKf1mmpL4gBl5ex8OjoK12W1YKNvMsx14U51U6VsugG2f1RPeJ4/5csJRg8s8CgYAM/RPMsJ8ELs9sSF0flf8DBaLC4mxLVXCDUCm8ZrxJwW2s3FhbzbeuKwLkAWMXvBVOie+6OZd4TKvHq0vhyJ4nbmEnYayu6TNlqSNzAE0T+6FOlTDyK8BC18mATnNYzGFkNyMB9I9npYScoMH9QWtf/wG9Zo1vmpN6xj1tDOZrbwKBgEuaXjgnKc+btYt7K6OBGVsN61GxedFLOWvdY09/q+YARwR4d957V8kp9D1LuSEKUGiKokcwH7FuQY7kS25M3KufKJfUo+TqbLFrbjTeUycfJKw+0SVwcX8gJw4nam32h0cT4SB62vytmec1bWhLBDclEj/NePpCZ3mGApqPgkhI";

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]), args.length > 4 ? new File(args[3]) : null, args.length > 4 ? args[4] : null);
		System.out.println("MPS server stand-in listening on " + server.getAddress());
	}

	public static HttpServer start(int port, String accessKey, File modFolder, File keyStore, String password) throws IOException, GeneralSecurityException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (keyStore == null)
			server = HttpServer.create(address, 0);
		else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream input = new FileInputStream(keyStore)) {
				store.load(input, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<>();
			if (exchange.getRequestURI().getRawQuery() != null)
				for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] pair = parameter.split("=", 2);
					query.put(pair[0], pair[1]);
				}
			byte[] answer;
			int status = 200;
			try {
				if (path.endsWith("/home.php"))
					answer = home(accessKey, query.get("access_key"), modFolder);
				else if (path.endsWith("/router.php"))
					answer = Files.readAllBytes(new File(modFolder, query.get("target")).toPath());
				else if (path.startsWith("/get/"))
					answer = Files.readAllBytes(new File(modFolder, path.split("/")[3]).toPath());
				else
					throw new IOException("Unknown request " + path);
			} catch (Exception e) {
				status = 404;
				answer = e.toString().getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(answer);
			}
		});
		server.start();
		return server;
	}

	private static byte[] home(String accessKey, String requestedKey, File modFolder) throws IOException, GeneralSecurityException {
		if (!accessKey.equals(requestedKey))
			return "403;unknown access key".getBytes(StandardCharsets.UTF_8);
		String decodedKey = new String(Base64.getDecoder().decode(accessKey), StandardCharsets.UTF_8);
		byte[] loader = IOUtils.toByteArray(MpsServer.class.getResourceAsStream("/fr/bradarix/mps/impl/EncryptedMPSResourceLoader.class"));
		byte[] encrypted = encrypt(decodedKey.substring(0, decodedKey.indexOf('-')), loader);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
		signer.update(encrypted);
		StringBuilder answer = new StringBuilder("200;").append(Base64.getEncoder().encodeToString(Bytes.concat(encrypted, signer.sign()))).append(';');
		String[] targets = modFolder.list();
		Arrays.sort(targets);
		for (String target : targets)
			if (new File(modFolder, target).isFile())
				answer.append(target).append(';');
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * AES with the key's UTF-8 bytes, as MPS decrypts it.
	 */
	public static byte[] encrypt(String key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}
}
