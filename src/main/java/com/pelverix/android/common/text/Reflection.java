/*
 * Collects reflection helpers. MethodCall gathers a parameter list and invokes a method located by
 * findMethod, which walks up the superclasses. invokeMethod sees only public methods through
 * getMethod and wraps each checked failure in a RuntimeException. The field helpers make a
 * declared field accessible, then read or write it, swallowing any exception.
 */
package com.pelverix.android.common.text;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Reflection
{
	/**
	 * A utility class for calling methods by reflection
	 */
	public static final class MethodCall
	{
		private final Object target;
		private final String methodName;
		/**
		 * paramTypes and paramValues grow in step through withParam, so index i of one always
		 * matches index i of the other.
		 */
		private List<Class<?>> paramTypes;
		private List<Object> paramValues;
		private boolean isStatic;
		/**
		 * This starts as the target's runtime class, or null for a null target, so a null target
		 * needs onClass before invoke.
		 */
		private Class<?> targetClass;
		private boolean accessible;
		
		public MethodCall(Object target, String methodName)
		{
			this.target = target;
			this.methodName = methodName;
			this.paramTypes = new ArrayList<Class<?>>();
			this.paramValues = new ArrayList<Object>();
			if (null != target)
			{
				this.targetClass = target.getClass();
			}
			else
			{
				this.targetClass = null;
			}
		}
		
		/**
		 * findMethod matches the declared type passed here, not the value's runtime class, and
		 * getDeclaredMethod needs the exact parameter types.
		 */
		public final <T> MethodCall withParam(Class<T> paramType, T paramValue)
		{
			this.paramTypes.add(paramType);
			this.paramValues.add(paramValue);
			return this;
		}
		
		/**
		 * Call the static class version of the method.
		 */
		public final MethodCall onClass(Class<?> targetClass)
		{
			// Makes invoke pass null as the receiver, so any target given to the constructor is
			// ignored.
			this.isStatic = true;
			this.targetClass = targetClass;
			return this;
		}
		
		public final Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
		{
			Class<?>[] paramTypeArray = new Class<?>[this.paramTypes.size()];
			paramTypeArray = paramTypes.toArray(paramTypeArray);
			Method method = Reflection.findMethod(targetClass, this.methodName, paramTypeArray);
			if (this.accessible)
			{
				method.setAccessible(true);
			}
			
			Object[] paramValuesArray = paramValues.toArray();
			
			if (isStatic)
			{
				return method.invoke(null, paramValuesArray);
			}
			else
			{
				return method.invoke(this.target, paramValuesArray);
			}
		}
	}
	
	/**
	 * Searches the class's inheritance hierarchy until it finds a method with
	 * the passed-in parameter signature. Uses getDeclaredMethod to grab any
	 * non-public methods.
	 * 
	 * @param klass
	 *            The class to search
	 * @param methodName
	 *            The method to search for
	 * @param params
	 *            The parameter types of the method.
	 * @return The reflected method
	 * @throws NoSuchMethodException
	 *             If the method cannot be found.
	 */
	public static Method findMethod(Class<?> klass, String methodName, Class<?>... params) throws NoSuchMethodException
	{
		// Declared methods include private ones but not inherited ones, so each superclass is
		// tried in turn until getSuperclass returns null.
		while (null != klass)
		{
			try
			{
				return klass.getDeclaredMethod(methodName, params);
			}
			catch (NoSuchMethodException ex)
			{
				// We just couldn't find it on this class; move on to the
				// superclass.
				klass = klass.getSuperclass();
			}
		}

		throw new NoSuchMethodException();
	}
	
	public static boolean classExists(String className)
	{
		try
		{
			Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
		
		return true;
	}
	
	public static <T> T invokeMethod(Object o, String method, Class<?>[] argTypes, Object[] args)
	{
		return invokeMethodUnchecked(o, method, argTypes, args);
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T invokeMethodUnchecked(Object o, String method, Class<?>[] argTypes, Object[] args)
	{
		Class<?> clazz = null;
		if (null != o)
		{
			clazz = o.getClass();
		}
		else
		{
			try
			{
				clazz = Class.forName(null);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			}
		}
		Method m = null;
		
		try
		{
			// getMethod finds public methods, including inherited ones, unlike the declared-only
			// lookup in findMethod.
			m = clazz.getMethod(method, argTypes);
			return (T) m.invoke(o, args);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static Object getField(Object app, String name)
	{
		if (null == app)
			return null;

		try
		{
			Class<? extends Object> appClass = app.getClass();
			// Only fields declared on the runtime class itself are found. A field inherited from a
			// superclass gives null, the same result as a null field value.
			Field field = appClass.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(app);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static Object getFieldFrom(Object from, String name, Class<?> appClass)
	{
		if (null == from)
			return null;
		
		try
		{
		    // Looks up the field on the given class rather than on from's runtime class, which
		    // reaches fields declared in a superclass of from.
		    Field field = appClass.getDeclaredField(name);
		    field.setAccessible(true);
		    return field.get(from);
		}
		catch (Exception e)
		{
		    return null;
		}
	}
	
	public static void setField(Object app, String name, Object valueToSet, Class<?> clazz)
	{
		if (null == app)
			return;

		try
		{
			// As in getFieldFrom, the field comes from the given class; a missing field or a type
			// mismatch is ignored without notice.
			Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			field.set(app, valueToSet);
		}
		catch (Exception e)
		{
		}
	}
}
