package fr.bradarix.acslib.api.services.error;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/**
 * Stand-in for ACsLib's error manager: prints each error and keeps it, so a run or a test can see it.
 */
public class ErrorManagerService
{
	private final List<String> errors = new ArrayList<>();

	public ErrorCategory createErrorCategory(ResourceLocation id, String name) {
		return new ErrorCategory(name);
	}

	public void addError(String source, ErrorCategory category, String message, ErrorLevel level, String location,
			String details, Throwable cause, int code) {
		String error = level + " [" + category + "] " + source + " : " + message + " (" + location + ", " + details + ")";
		System.out.println("Error reported: " + error);
		errors.add(error);
	}

	public List<String> getErrors() {
		return errors;
	}
}
