package fr.bradarix.mps;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import mpsserver.MpsServer;

/**
 * Makes protected jars in the format that LocalResourcesMpsContainer reads.
 */
public class ProtectedJars
{
	/**
	 * A padded Base64 key: the desc must keep its trailing "=".
	 */
	public static final String ENTRY_KEY = "c2VjcmV0LWtleTE=";

	/**
	 * The desc key: taken from the Base64 of the game folder's name when it gives 16 characters,
	 * completed from the Base64 of the seed otherwise (a null folder: no launcher encoding).
	 */
	public static String key(String seed, String gameFolder) {
		// The URL encoder still pads with =. Dots are removed before encoding.
		Base64.Encoder base64 = Base64.getUrlEncoder();
		String folder = gameFolder == null ? "" : base64.encodeToString(gameFolder.replace(".", "").getBytes(StandardCharsets.UTF_8));
		// The 17 characters of OtherLauncherGame encode to 24, so its first 16 are the key and the
		// seed is unused.
		if (folder.length() >= 16)
			return pick(folder, 16);
		// count is 1 to 16 here. A 23-byte seed encodes to 32 characters, so a null folder picks
		// every second one, 0 to 30.
		return folder + pick(base64.encodeToString(seed.getBytes(StandardCharsets.UTF_8)), 16 - folder.length());
	}

	private static String pick(String from, int count) {
		StringBuilder picked = new StringBuilder();
		// The step is length / count, rounded down. A source shorter than count repeats its first
		// character.
		for (int i = 0; i < count; i++)
			picked.append(from.charAt(i * (from.length() / count)));
		return picked.toString();
	}

	/**
	 * The desc holds descLines and a key line for each listed entry, which is encrypted with it;
	 * the other entries are stored plain. With no descName, a plain jar.
	 */
	public static File make(File jar, String descName, String descKey, String descLines, Map<String, String> entries, String... listed) throws Exception {
		// Listed names absent from entries add no key line.
		List<String> encrypted = Arrays.asList(listed);
		StringBuilder desc = new StringBuilder(descLines);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				byte[] data = entry.getValue().getBytes(StandardCharsets.UTF_8);
				if (encrypted.contains(entry.getKey())) {
					data = MpsServer.encrypt(ENTRY_KEY, data);
					// The line reads name=key, so with the padded key it holds two = signs.
					desc.append('\n').append(entry.getKey()).append('=').append(ENTRY_KEY);
				}
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(data);
			}
			if (descName != null) {
				out.putNextEntry(new ZipEntry(descName + ".desc"));
				out.write(MpsServer.encrypt(descKey, desc.toString().getBytes(StandardCharsets.UTF_8)));
			}
		}
		return jar;
	}
}
