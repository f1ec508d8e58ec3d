package net.minecraftforge.fml.common;

/**
 * Stand-in for Forge's loading progress bars: a step past the last, and the pop of an unfinished
 * bar, throw IllegalStateException.
 */
public class ProgressManager
{
	/**
	 * timeEachStep is ignored; Forge logs each step's time when it is set.
	 */
	public static ProgressBar push(String title, int steps, boolean timeEachStep) {
		return new ProgressBar(title, steps);
	}

	/**
	 * Forge also removes the bar from its list of open bars; this stub keeps no such list.
	 */
	public static void pop(ProgressBar bar) {
		if (bar.getStep() != bar.getSteps())
			throw new IllegalStateException("can't pop unfinished ProgressBar " + bar.getTitle());
	}

	public static class ProgressBar
	{
		private final String title;
		private final int steps;
		private int step;
		private String message;

		private ProgressBar(String title, int steps) {
			this.title = title;
			this.steps = steps;
		}

		public void step(String message) {
			if (step == steps)
				throw new IllegalStateException("too much steps for ProgressBar " + title);
			step++;
			this.message = message;
		}

		public int getStep() {
			return step;
		}

		public int getSteps() {
			return steps;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}
	}
}
