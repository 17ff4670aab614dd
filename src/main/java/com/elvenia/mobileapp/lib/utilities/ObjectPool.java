package com.elvenia.mobileapp.lib.utilities;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of objects that can be re-used without allocating new instances.
 * At most maxSize returned objects are kept.
 */
public final class ObjectPool<T>
{

	public interface Factory<T>
	{
		T create();
	}

	Factory<T> mFactory;

	private final Queue<T> objects;
	private final int mMaxSize;

	public ObjectPool(Factory<T> factory, int maxSize)
	{
		this.mFactory = factory;
		this.objects = new ConcurrentLinkedQueue<T>();
		mMaxSize = maxSize;
	}

	/**
	 * An empty pool falls back to the factory, so the result is null only if create returns null.
	 */
	final public T borrow()
	{
		T o = this.objects.poll();
		if (o == null)
		{
			o = this.mFactory.create();
		}
		return o;
	}

	/**
	 * Objects beyond maxSize are dropped. The size check and offer are separate steps, and a null
	 * object throws because ConcurrentLinkedQueue rejects nulls.
	 */
	final public void giveBack(T object)
	{
		if (this.objects.size() < mMaxSize)
		{
			this.objects.offer(object);
		}
	}

	final public void clear()
	{
		this.objects.clear();
	}

}
