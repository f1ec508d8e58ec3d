package net.minecraftforge.fml.common;

/**
 * Stand-in for Forge's runtime exception with extra printed lines.
 */
public abstract class EnhancedRuntimeException extends RuntimeException
{
	public EnhancedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public abstract static class WrappedPrintStream
	{
		public abstract void println(String line);
	}
}
