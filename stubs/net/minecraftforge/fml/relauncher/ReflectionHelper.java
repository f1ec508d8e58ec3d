package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Method;

import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Stand-in for Forge's reflection helper: plain reflection on the given name.
 */
public class ReflectionHelper
{
	public static Method findMethod(Class<?> clazz, String methodName, String methodObfName, Class<?>... parameterTypes) {
		return ObfuscationReflectionHelper.findMethod(clazz, methodName, null, parameterTypes);
	}
}
