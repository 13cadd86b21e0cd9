package ru.norvavik.util;

/**
 * Immutable pair of two values.
 * 
 * @param <L>	type of the left value
 * @param <R>	type of the right value
 */
public class Pair<L, R>
{
	/** Left value */
	private final L left;
	/** Right value */
	private final R right;

	/**
	 * Creates a pair of two values.
	 * 
	 * @param left	left value
	 * @param right	right value
	 */
	public Pair(L left, R right)
	{
		this.left = left;
		this.right = right;
	}

	public L getLeft()
	{
		return left;
	}

	public R getRight()
	{
		return right;
	}

	@Override
	public String toString()
	{
		return "(" + left + ", " + right + ")";
	}
}
