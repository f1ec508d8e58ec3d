package fr.bradarix.acslib.api.services;

/**
 * Stand-in for ACsLib's threaded loading service: only the step marker that MPS hands out.
 */
public interface ThreadedLoadingService
{
	class ModLoadingSteps
	{
		public ModLoadingSteps(int id) {
		}
	}
}
