/*
 * Holds the settings a protected mod needs and returns them unchanged from getters; the arrays are
 * stored and returned by reference, not copied. Only two values are worked out. A null version is
 * replaced when the object is built. The user id is chosen at each call from the side the game is
 * running on.
 */
package fr.bradarix.mps.core;

import fr.bradarix.acslib.api.services.mps.ModProtectionConfig;
import fr.bradarix.mps.ModProtectionSystem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.FMLCommonHandler;

public class BasicMpsConfig implements ModProtectionConfig
{
	private final String modVersion;
	private final String mpsAccessKey;
	private final String mpsVersion;
	private final String mainUrl;
	private final String[] auxUrls;
	private final String[] sslCerts;
    private final String startupClass;

    public BasicMpsConfig(String modVersion, String mpsAccessKey, @Nullable String mpsVersion, String mainUrl,
                          String[] auxUrls, String[] sslCerts, String startupClass) {
        this.modVersion = modVersion;
        this.mpsAccessKey = mpsAccessKey;
        // A null version falls back to the MPS server version; every other value, even empty, is
        // kept.
        this.mpsVersion = mpsVersion == null ? ModProtectionSystem.MPS_SERVER_VERSION : mpsVersion;
        this.mainUrl = mainUrl;
        this.auxUrls = auxUrls;
        this.sslCerts = sslCerts;
        this.startupClass = startupClass;
    }

    @Override
    public String getModVersion() {
        return modVersion;
    }

    @Override
    public String getMpsAccessKey() {
        return mpsAccessKey;
    }

    @Override
    public String getMpsVersion() {
        return mpsVersion;
    }

    @Override
    public String getMainUrl() {
        return mainUrl;
    }

    @Override
    public String[] getAuxUrls() {
        return auxUrls;
    }

    @Override
    public String[] getSSLCerts() {
        return sslCerts;
    }

    @Override
    public String getStartupClass() {
        return startupClass;
    }

    /**
     * Zero is the default repository type; BasicLocalMpsConfig overrides this with the ordinal it
     * was given.
     */
    @Override
    public int getLocalRepoType() {
        return 0;
    }

    @Override
    public String getUserId() {
        // On a client the id is read from the game instance, and on any other side the fixed
        // string "server" is returned, so getMcUserId, which is private, is reached only on a
        // client.
        return FMLCommonHandler.instance().getSide().isClient() ? getMcUserId() : "server";
    }

    private String getMcUserId() {
    	return Minecraft.func_71410_x().func_110432_I().func_148255_b();
    }
}
