package fr.bradarix.acslib.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ACsLib's mark of a service that it loads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ACsRegisteredService
{
	String name();

	String version();

	Class<?> interfaceClass();
}
