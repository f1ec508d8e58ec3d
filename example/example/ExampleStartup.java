package example;

import fr.bradarix.acslib.api.services.mps.IMpsClassLoader;

import java.io.IOException;

/**
 * The example mod's startup class: MPS builds it with the loader of the protected files, or with
 * none when it loads offline.
 */
public class ExampleStartup
{
	public ExampleStartup(IMpsClassLoader loader) throws IOException {
		// A null loader means an offline load, as the DevEnv pack gives in CustomRepositoryTest.
		if (loader == null)
			System.out.println("Startup class built offline : no loader");
		else
			for (String name : new String[] { "served.txt", "pack.txt" })
				MpsExample.print(name, loader.getResourceAsStream(name));
	}
}
