/*
 * Fatal MPS error that prefixes its message, hides its own stack frames and lets subclasses print
 * extra lines after the trace.
 */
package fr.bradarix.mps.utils;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.annotation.Nullable;

import net.minecraftforge.fml.common.EnhancedRuntimeException;
import net.minecraftforge.fml.common.LoaderException;

/**
 * This class is thrown if a fatal error occurs in MPS
 */
public class ProtectionException extends LoaderException
{
	private final boolean retryWithAux;

    public ProtectionException(final String infos, @Nullable final Throwable wrap, boolean retryWithAux)
    {
        super("MPS has encountered a fatal error : "+infos, wrap);
        this.retryWithAux = retryWithAux;
        // With an empty trace, the printed output shows no frames from where this exception was
        // created.
        setStackTrace(new StackTraceElement[0]);
    }

    public String toString()
    {
        // Returns only the prefixed message, leaving out the class name that the default toString
        // would add.
        return getLocalizedMessage();
    }

    public void printStackTrace(final PrintWriter s)
    {
        super.printStackTrace(s);
        // The adapter sends each hook line to the caller's writer, after the standard trace.
        printCustomMessage( new EnhancedRuntimeException.WrappedPrintStream()
        {
            @Override
            public void println(final String o)
            {
                s.println(o);
            }
        });
    }

    public void printStackTrace(final PrintStream s)
    {
        super.printStackTrace(s);
        printCustomMessage( new EnhancedRuntimeException.WrappedPrintStream()
        {
            @Override
            public void println(final String o)
            {
                s.println(o);
            }
        });
    }

    /**
     * Empty here. Both printStackTrace overloads call it, so subclasses can add lines.
     */
    protected void printCustomMessage(EnhancedRuntimeException.WrappedPrintStream stream)
    {
    }

	public boolean isRetryWithAux()
	{
		return retryWithAux;
	}
}
