/*
 * A client-only resource pack that serves game assets from a protected repository. Container is a
 * mod container that carries an MpsRepository and names MpsResourcePack as its pack class. The
 * pack casts its container back to Container and asks that repository's loader for each resource,
 * so it works only when built from a Container. If the loader has no pack metadata, a minimal one
 * is generated, and the domain set is taken from the repository.
 */
package fr.bradarix.mps.core;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.AbstractResourcePack;
import net.minecraft.client.resources.ResourcePackFileNotFoundException;
import net.minecraftforge.fml.common.FMLContainerHolder;
import net.minecraftforge.fml.common.FMLModContainer;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.discovery.ModCandidate;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.commons.io.IOUtils;

@SideOnly(Side.CLIENT)
public class MpsResourcePack extends AbstractResourcePack implements FMLContainerHolder {

    public static class Container extends FMLModContainer {

        /**
         * The repository whose loader supplies every resource the pack serves.
         */
        private final MpsRepository repository;

        public Container(String className, ModCandidate container, Map<String, Object> modDescriptor, MpsRepository repository) {
            super(className, container, modDescriptor);
            this.repository = repository;
        }

        @Override
        public Class<?> getCustomResourcePackClass() {
            return MpsResourcePack.class;
        }

        public MpsRepository getRepository() {
            return repository;
        }
    }

    private ModContainer container;

    public MpsResourcePack(ModContainer container) {
        super(container.getSource());
        this.container = container;
    }

    @Override
    public String func_130077_b() {
        return "MPSResourcePack:" + container.getName();
    }

    @Override
    public BufferedImage func_110586_a() {
        return null;
    }

    @Override
    public ModContainer getFMLContainer() {
        return container;
    }

    @Override
    protected InputStream func_110591_a(String resourceName) throws IOException
    {
         // When the loader returns null, the metadata name "pack.mcmeta" gets a generated JSON
         // with pack_format 2 and a description naming the container. Any other missing name
         // throws ResourcePackFileNotFoundException.
         InputStream s = ((Container)getFMLContainer()).getRepository().getLoader().getResourceAsStream(resourceName);

        if(s == null) {
            if ("pack.mcmeta".equals(resourceName)) {
                return new ByteArrayInputStream (("{\n" +
                        " \"pack\": {\n" +
                        "   \"description\": \"dummy MPS pack for " + container.getName() + "\",\n" +
                        "   \"pack_format\": 2\n" +
                        "}\n" +
                        "}").getBytes(StandardCharsets.UTF_8));
            }
            throw new ResourcePackFileNotFoundException(field_110597_b, resourceName);
        }

        return s;
    }

    @Override
    public boolean func_110593_b(String name) {
        // Existence is tested by opening the stream and closing it at once. With
        // LocalResourcesMpsContainer, a protected entry is fully read and decrypted just to
        // answer.
        InputStream s = ((Container)getFMLContainer()).getRepository().getLoader().getResourceAsStream(name);
        IOUtils.closeQuietly(s);
        return s != null;
    }

    @Override
    public Set<String> func_110587_b() {
        // Read straight from the repository; LocalResourcesMpsContainer registers the pack only
        // when this set is non-null.
        return ((Container)getFMLContainer()).repository.getResourceDomains();
    }
}
