package fr.bradarix.acslib.api.services;

/**
 * Stand-in for ACsLib's threaded loading service: only the step marker that MPS hands out.
 */
public interface ThreadedLoadingService
{
	class ModLoadingSteps
	{
		private final int id;

		public ModLoadingSteps(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "ModLoadingSteps " + id;
		}
	}
}
