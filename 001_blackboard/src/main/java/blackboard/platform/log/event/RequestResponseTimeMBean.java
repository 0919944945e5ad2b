package blackboard.platform.log.event;

/**
 * JMX view of the average response time in milliseconds over up to the last ten 60-second windows.
 */
public interface RequestResponseTimeMBean
{
  /**
   * Calculates and returns the Average response time for 10 minutes.
   * 
   * @return the response time.
   */
  public long getAverageResponseTime();

}
