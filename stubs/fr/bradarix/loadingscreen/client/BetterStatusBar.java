package fr.bradarix.loadingscreen.client;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for the loading screen's status bar: prints the status, nothing more.
 */
public class BetterStatusBar
{
	public static void set(Predicate<String> replaces, Supplier<String> title, Supplier<String> message, boolean loading) {
		System.out.println("[Status] " + title.get() + " : " + message.get());
	}

	public static void reset() {
	}
}
