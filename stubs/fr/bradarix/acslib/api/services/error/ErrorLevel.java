package fr.bradarix.acslib.api.services.error;

/**
 * Stand-in for ACsLib's error levels.
 */
public enum ErrorLevel
{
	FATAL
}
