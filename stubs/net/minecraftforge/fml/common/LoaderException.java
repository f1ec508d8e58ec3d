package net.minecraftforge.fml.common;

/**
 * Stand-in for Forge's mod loading failure.
 */
public class LoaderException extends EnhancedRuntimeException
{
	public LoaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
