package fr.bradarix.acslib.api.services.mps;

import fr.bradarix.acslib.api.services.ThreadedLoadingService;

import java.io.File;

/**
 * Stand-in for ACsLib's MPS API: the service that mods ask for their containers.
 */
public interface ModProtectionService
{
	ModProtectionContainer createNewMpsContainer(String modId, ModProtectionConfig config, boolean isLocal);

	void addCustomContainer(String url, ModProtectionContainer container);

	ModProtectionContainer loadCustomRepository(ModProtectionContainer localContainer, File ofPackFolder);

	ThreadedLoadingService.ModLoadingSteps getTaskEndHook();
}
