package blackboard.data.task;

import java.io.Serializable;

/**
 * How far one part of a queued task has come: the units done out of the units to do.
 */
public class TaskProgressPercentage implements Serializable
{
  private static final long serialVersionUID = -2938810117542307781L;

  private long _completed;
  private long _total;

  public TaskProgressPercentage()
  {
  }

  public TaskProgressPercentage( long completed, long total )
  {
    _completed = completed;
    _total = total;
  }

  public long getCompleted()
  {
    return _completed;
  }

  public void setCompleted( long completed )
  {
    _completed = completed;
  }

  public long getTotal()
  {
    return _total;
  }

  public void setTotal( long total )
  {
    _total = total;
  }

  /**
   * Adds units to those done, without going past the total.
   */
  public void increment( long units )
  {
    // Capped at the total: with total 10 and completed 8, increment(5) gives 10.
    _completed = Math.min( _total, _completed + units );
  }

  /**
   * Returns the part done in percent (0 to 100); a part with nothing to do is complete.
   */
  public int getPercentage()
  {
    // A zero or negative total would divide by zero or give a negative share, so the part counts
    // as complete.
    if ( _total <= 0 )
    {
      return 100;
    }
    // Integer division rounds down: 1 of 3 gives 33. The min keeps a count set past the total, say
    // 15 of 10, at 100.
    return (int) Math.min( 100L, _completed * 100L / _total );
  }

  @Override
  public String toString()
  {
    return getPercentage() + "%";
  }
}
