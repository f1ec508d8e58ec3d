package net.minecraft.launchwrapper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for launchwrapper's Launch: runs a main class through a LaunchClassLoader over
 * java.class.path, as the real launcher runs the game. Arguments: the main class, then its own.
 */
public class Launch
{
	public static LaunchClassLoader classLoader;

	/**
	 * This stub runs args[0] directly, unlike launchwrapper, which parses tweak-class options and
	 * runs the launch target they name.
	 */
	public static void main(String... args) throws Throwable {
		List<URL> sources = new ArrayList<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
			sources.add(new File(path).toURI().toURL());
		classLoader = new LaunchClassLoader(sources.toArray(new URL[0]));
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			Class.forName(args[0], true, classLoader).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			// This stub restores the context loader; launchwrapper leaves its own loader set.
			thread.setContextClassLoader(previous);
		}
	}
}
