/*
 * Keeps listeners in the order they were added, duplicates included; every method locks on this
 * object, so no two threads touch the backing list at once.
 */
package com.pelverix.android.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe list of listeners.
 */
public final class ListenerList<T>
{

	private final List<T> listeners = new ArrayList<T>();

	public synchronized void add(T listener)
	{
		listeners.add(listener);
	}

	public synchronized void remove(T listener)
	{
		listeners.remove(listener);
	}

	public synchronized T get(int index)
	{
		return listeners.get(index);
	}

	public synchronized int size()
	{
		return listeners.size();
	}

	public synchronized void clear()
	{
		listeners.clear();
	}
}
