package fr.bradarix.acslib.api.services.error;

/**
 * Stand-in for ACsLib's error category: a named group of errors.
 */
public class ErrorCategory
{
	private final String name;

	public ErrorCategory(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
