package fr.bradarix.mps.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Reads MPS answers and decrypts protected files.
 */
public class MpsUtils
{
	/**
	 * The MPS server's public key (X.509, RSA 2048), which checks the signature of its answers.
	 */
	private static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3jHLFY9OtqShXYRyVGg3XqWfkcFa64wBLoSE0T17XtjI5uZ1A+Pp2RIaGX21X/2JHzCyOx7tGkV1EQxdnZYfCdCHGUO+8X5OsZSWl7uq0GuD4/u9XJnvSBRuk1xtmpwdyn91upveciP0cNzmQr/SH7uTcSST3WRs7htrhIjgbC/v1Ew6gqOqc+5MVWq7lghLB/0kU+dxccTTrLlO484To414SgMdaZWHMYCKb02eykdg2GAoghbx8D7UJePe+AeAYbkr10YeJ8hXfSYEjN3SSe6OirjyGB7R6S4WtqEvBxc335/tRkbKz5WLC1RR8CQlIGkirYqxLJXUgDZQ/AJA4QIDAQAB";

	/**
	 * Every byte of the answer. Connection failures propagate as they come.
	 */
	public static byte[] readUrl(URL url) throws IOException
	{
		// The whole answer is held in memory, and the stream closes even when reading fails.
		try (InputStream input = url.openStream()) {
			return IOUtils.toByteArray(input);
		}
	}

	/**
	 * AES with the key's UTF-8 bytes. With a signature, the data is first checked against the MPS
	 * server's key (SHA256withRSA), and a bad signature is refused before anything is decrypted.
	 */
	public static byte[] decrypt(String key, byte[] data, @Nullable byte[] signature) throws IOException
	{
		try {
			// The signature covers the encrypted bytes, so it is checked before decryption. A null
			// signature skips the check.
			if (signature != null) {
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_PUBLIC_KEY))));
				verifier.update(data);
				// This IOException passes the catch below unwrapped, so its message stays Bad MPS
				// signature.
				if (!verifier.verify(signature))
					throw new IOException("Bad MPS signature");
			}
			// Plain AES in the default JCE provider means ECB with PKCS5 padding.
			Cipher cipher = Cipher.getInstance("AES");
			// The key's UTF-8 bytes must number 16, 24 or 32: 0123456789abcdef gives AES-128. Any
			// other length fails as Cannot decrypt MPS data.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot decrypt MPS data", e);
		}
	}
}
