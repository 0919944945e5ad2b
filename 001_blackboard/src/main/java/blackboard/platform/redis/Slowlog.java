package blackboard.platform.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the Redis slow log: a command that took longer than the configured threshold.
 */
public class Slowlog
{
  private long _id;
  private long _timeStamp;
  private long _executionTime;
  private List<String> _args = new ArrayList<>();

  /**
   * @return the unique, increasing id of the entry
   */
  public long getId()
  {
    return _id;
  }

  public void setId( long id )
  {
    _id = id;
  }

  /**
   * @return when the command ran, in seconds since the epoch
   */
  public long getTimeStamp()
  {
    return _timeStamp;
  }

  public void setTimeStamp( long timeStamp )
  {
    _timeStamp = timeStamp;
  }

  /**
   * @return how long the command ran, in microseconds
   */
  public long getExecutionTime()
  {
    return _executionTime;
  }

  public void setExecutionTime( long executionTime )
  {
    _executionTime = executionTime;
  }

  /**
   * @return the command and its arguments
   */
  public List<String> getArgs()
  {
    // Returns the held list itself, not a copy, so changes made through it change this entry.
    return _args;
  }

  public void setArgs( List<String> args )
  {
    // Copies the list so later changes to the caller's list do not reach this entry; null becomes
    // an empty list.
    _args = args == null ? new ArrayList<String>() : new ArrayList<>( args );
  }

  @Override
  public String toString()
  {
    // Example: an entry 12 at 1500000000 taking 250 microseconds prints as Slowlog[12 at
    // 1500000000, 250us: [GET, k]].
    return "Slowlog[" + _id + " at " + _timeStamp + ", " + _executionTime + "us: " + _args + "]";
  }
}
