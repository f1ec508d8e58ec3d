package fr.bradarix.acslib;

import fr.bradarix.acslib.api.services.error.ErrorManagerService;

/**
 * Stand-in for ACsLib, the library that loads MPS: its platform serves the error manager.
 */
public class ACsLib
{
	private static final ACsLib PLATFORM = new ACsLib();
	private final ErrorManagerService errorManager = new ErrorManagerService();

	public static ACsLib getPlatform() {
		return PLATFORM;
	}

	public <T> T provideService(Class<T> service) {
		return service.isInstance(errorManager) ? service.cast(errorManager) : null;
	}
}
