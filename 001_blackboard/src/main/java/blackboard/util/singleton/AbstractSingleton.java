package blackboard.util.singleton;

import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * Base class for commonly implemented methods on Abstract Singleton objects 
 */
public abstract class AbstractSingleton implements Singleton
{
  /**
   * Max time in millisecond that we tolerate 
   */
  private static final int INTERVAL_TOLERANCE = 30000; // 30 sec
  
  /**
   * Singleton key used by Singleton instance
   */
  protected final String _key;
  
  /**
   * Rejects null and empty keys, and any key containing "||", so every instance has a usable key.
   */
  protected AbstractSingleton(String key)
  {
    if (StringUtil.isEmpty(key))
    {
      throw new IllegalArgumentException("key must be set");
    }
    if (key.contains("||"))
    {
      throw new IllegalArgumentException(key + ": cannot contain " + "||");
    }
    
    _key = key;
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#getKey()
   */
  @Override
  public String getKey()
  {
    return _key;
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#updateExecutionTime(java.util.Calendar)
   */
  @Override
  public void updateExecutionTime(Calendar executionTime)
  {
    // Do nothing
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#removeLock()
   */
  @Override
  public void removeLock()
  {
    // Do nothing
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#open()
   */
  @Override
  public boolean open()
  {
    // Subclasses that don't override open never obtain a lock.
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#isLockGranted()
   */
  @Override
  public boolean isLockGranted()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#isIntervalOk(int)
   */
  @Override
  public boolean isIntervalOk(int interval)
  {
    return false;
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#getExecutionStamp()
   */
  @Override
  public Calendar getExecutionStamp()
  {
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.util.singleton.Singleton#close()
   */
  @Override
  public void close()
  {
    // Do nothing
  }

  /**
   * Hash and equality depend only on the key and the concrete class, so two instances of the same
   * type with the same key are interchangeable in sets and maps.
   */
  @Override
  public int hashCode()
  {
    return _key.hashCode();
  }

  @Override
  public boolean equals(Object o)
  {
    // The getClass comparison keeps a file singleton and a dual-mode singleton with the same key
    // unequal.
    return this == o ||
        (o != null &&
        getClass() == o.getClass() &&
        _key.equals(((AbstractSingleton)o)._key));
  }

  /**
   * Performs the interval check
   * @param intervalMilliSecs : interval to verify in msec
   * @param lastExecMilliSecs : last execution time in msec
   * @return true if interval is satisfied
   */
  protected boolean isIntervalOk(int intervalMilliSecs, long lastExecMilliSecs)
  {
    // Allow for INTERVAL_TOLERANCE on intervals longer than 5 minutes
    int tolerance = (intervalMilliSecs > 300000) ? INTERVAL_TOLERANCE : 0;
    
    // Tolerance applies only to intervals over 300000 ms. For example, interval 600000 and last
    // run at T pass once now exceeds T + 570000; interval 0 or last run 0 always passes.
    return (lastExecMilliSecs == 0l // never executed
        || intervalMilliSecs == 0 // ignore interval if the value is 0
        || (lastExecMilliSecs + intervalMilliSecs - tolerance) < (System.currentTimeMillis()));
  }

}
