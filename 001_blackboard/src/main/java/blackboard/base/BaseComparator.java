package blackboard.base;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Base of the platform's comparators: a comparison in ascending order that can be reversed.
 *
 * @param <T> the compared type
 */
public abstract class BaseComparator<T> implements Comparator<T>, Serializable
{
  private static final long serialVersionUID = 1L;

  private boolean _ascending = true;

  protected BaseComparator()
  {
  }

  protected BaseComparator(boolean ascending)
  {
    _ascending = ascending;
  }

  public boolean isAscending()
  {
    return _ascending;
  }

  public void setAscending(boolean ascending)
  {
    _ascending = ascending;
  }

  /**
   * Compares in ascending order; {@link #compare} reverses the result for descending order.
   */
  protected abstract int doCompare(T o1, T o2);

  @Override
  public final int compare(T o1, T o2)
  {
    int result = doCompare(o1, o2);
    // Direction is applied here only, so subclasses write doCompare for ascending order alone.
    return _ascending ? result : -result;
  }

  /**
   * @return the comparator itself when it is a BaseComparator, else a BaseComparator (ascending)
   *         comparing like it
   */
  public static <T> BaseComparator<T> convertToBaseComparator(final Comparator<T> comparator)
  {
    // An existing BaseComparator is returned as is, so its current direction is kept and
    // setAscending on the result changes the original.
    if (comparator instanceof BaseComparator)
    {
      return (BaseComparator<T>) comparator;
    }
    // The wrapper starts ascending, so it orders exactly as the given comparator until
    // setAscending(false).
    return new Wrapper<T>(comparator);
  }

  private static final class Wrapper<T> extends BaseComparator<T>
  {
    private static final long serialVersionUID = 1L;

    private final Comparator<T> _delegate;

    Wrapper(Comparator<T> delegate)
    {
      _delegate = delegate;
    }

    @Override
    protected int doCompare(T o1, T o2)
    {
      return _delegate.compare(o1, o2);
    }
  }
}
