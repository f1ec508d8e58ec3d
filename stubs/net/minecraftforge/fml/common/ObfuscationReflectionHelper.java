package net.minecraftforge.fml.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for Forge's reflection helper: plain reflection on the given names.
 */
public class ObfuscationReflectionHelper
{
	public static Field findField(Class<?> clazz, String fieldName) {
		try {
			// Forge throws UnableToFindFieldException here instead of IllegalStateException.
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Method findMethod(Class<?> clazz, String methodName, Class<?> returnType, Class<?>... parameterTypes) {
		try {
			// returnType is ignored here; Forge throws UnableToFindMethodException on a miss.
			Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}
}
