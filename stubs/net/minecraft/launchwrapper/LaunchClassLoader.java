package net.minecraft.launchwrapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for launchwrapper's class loader: defines the classes of its sources itself, and hands
 * launchwrapper's own classes to the loader that loaded it.
 */
public class LaunchClassLoader extends URLClassLoader
{
	private final List<URL> sources;

	public LaunchClassLoader(URL[] sources) {
		super(sources, ClassLoader.getSystemClassLoader().getParent());
		// This list is fixed: addURL does not add to it here, unlike launchwrapper.
		this.sources = Arrays.asList(sources);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Only launchwrapper's own package is excluded; launchwrapper also excludes java., sun.,
		// org.lwjgl. and org.apache.logging.
		if (name.startsWith("net.minecraft.launchwrapper."))
			return LaunchClassLoader.class.getClassLoader().loadClass(name);
		return super.loadClass(name, resolve);
	}

	public List<URL> getSources() {
		return sources;
	}
}
