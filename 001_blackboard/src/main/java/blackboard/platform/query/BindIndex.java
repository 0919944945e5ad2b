package blackboard.platform.query;

/**
 * The position of the next statement parameter to bind, shared by the parts of a query as they bind
 * their values in order.
 */
public class BindIndex
{
  private int _index;

  /** Starts at the first parameter (1). */
  public BindIndex()
  {
    // JDBC parameters are numbered from 1, so a fresh index points at the first "?".
    this( 1 );
  }

  public BindIndex( int start )
  {
    _index = start;
  }

  public int getIndex()
  {
    return _index;
  }

  public void setIndex( int index )
  {
    _index = index;
  }

  /**
   * Moves to the next parameter.
   */
  public void increment()
  {
    _index++;
  }

  /**
   * @return the current position, then moves to the next one
   */
  public int getAndIncrement()
  {
    // Returns the position before moving, so a binder can set one parameter and advance in one
    // call.
    return _index++;
  }
}
