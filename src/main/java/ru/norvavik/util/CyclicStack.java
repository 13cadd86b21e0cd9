package ru.norvavik.util;

import java.util.Iterator;

/**
 * Implements a stack that uses a fixed size array.
 * This means the stack itself can fill up. If a
 * full stack attempts to <i>put</i> an object onto
 * the stack, the process put objects to the beginning
 * of the stack. So elements can be overwritten. When the stack
 * is empty and user tries pull item from it, returns null. 
 * 
 * @param <T>	type of ccyclic atack elements
 */
public class CyclicStack<T> implements Iterable<T>
{
	/** Container of stack elements */
	private T[] container;
	/** Pointer to the last stack elements */
	private int pointer;

	/**
	 * Creates a new cyclic stack. Size of the stack is specified by
	 * the parameter.
	 * 
	 * @param size	size of the stack
	 */
	@SuppressWarnings("unchecked")
	public CyclicStack(int size)
	{
		pointer = -1;
		// A size of zero makes the first put fail on the array index.
		container = (T[]) new Object[size];
	}
	
	/**
	 * Pushes an item onto the top of this stack. Like in regular stack
	 * in this stack operation times action is "creep" the pointer up.
	 * 
	 * @param obj	object to be pushed onto this stack.
	 */
	public void put(T obj)
	{
		pointer++;
		// When full, the pointer wraps to index 0 and the oldest slot is overwritten.
		if (pointer == container.length)
		{
			pointer = 0;
		}
		container[pointer] = obj;
	}
	
	/**
	 * Remove object from top of the stack. Like classic stack, but it
	 * can pulls from empty stack. So in this way object will null. 
	 * 
	 * @return	removed object from top of the stack
	 */
	public T pull()
	{
		// nothing has been put yet
		if (pointer == -1)
			return null;
		T obj = container[pointer];
		container[pointer--] = null;
		// Once anything has been put, the pointer never returns to -1; further pulls move into
		// wrapped cells and return null where they are empty.
		if (pointer == -1)
			pointer = container.length - 1;
		return obj;
	}
	
	/**
	 * Gets element from list by index
	 * 
	 * @param i	index of finding element
	 * @return	element that is in the time at the index.
	 */
	public T get(int i)
	{
		// i is a raw array index, not a distance from the top.
		return container[i];
	}
	
	/**
	 * Creates a new iterator over this stack's elements. Iterator interface will
	 * return elements from last to first.
	 * 
	 * @return	iterator of this stack
	 */
	@Override
	public Iterator<T> iterator()
	{
		return new CyclicStackIterator();
	}
	
	/**
	 * Realize iterator for this cyclic stack. It walks from the top
	 * element down and stops at an empty cell or after a full cycle.
	 */
	class CyclicStackIterator implements Iterator<T>
	{
		int iPointer;
		int iteration;
		
		/**
		 * Constructs a new iterator starting at the top of the stack.
		 */
		CyclicStackIterator()
		{
			iPointer = pointer;
			iteration = 0;
		}

		/**
		 * Returns <i>true</i> if the iterator has more elements.
		 */
		@Override
		public boolean hasNext()
		{
			// Stopping at a null cell means a null that was put ends the walk early; the counter
			// stops it after one full cycle of a full stack.
			if ((iteration < container.length) && (iPointer != -1) && (container[iPointer] != null))
				return true;
			else
				return false;
		}

		/**
		 * Returns the next element if the iteration.
		 */
		@Override
		public T next()
		{
			T obj = container[iPointer--];
			if (iPointer == -1)
			{
				iPointer = container.length - 1;
			}
			iteration++;
			return obj;
		}
		
	}
	
}
