/*
 * Tracks average request response time over ten one-minute buckets and publishes it through JMX.
 * onLogEvent adds each access event's response time to shared atomic counters, skipping responses
 * over 512 KiB. A scheduled daemon thread copies the counters into the current bucket of a map
 * every 60 seconds, resets them and moves to the next bucket modulo 10. The JMX bean averages
 * across all buckets that saw requests.
 */
package blackboard.platform.log.event;

import blackboard.util.JMXUtil;
import blackboard.util.NamedThreadFactory;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AccessLogEventListener implements LogEventListener
{

  public static final String EXTENSION_ID = "blackboard.platform.accessLogEventListener";

  /**
   * Request count and summed response milliseconds for the current minute; incremented by request
   * threads and reset by the scheduled task.
   */
  private AtomicInteger _counter = new AtomicInteger(0);
  private AtomicLong _timer = new AtomicLong(0L);
  /**
   * Key the next snapshot is written to, cycling through 0 to 9.
   */
  private int _bucketNo = 0;
  private ScheduledExecutorService _scheduledThreadPool;
  /**
   * 512 * 1024 = 524288 bytes; larger responses are left out of the timing.
   */
  private static final long RESPONSE_THRESHOLD = 512L * 1024L;

  /*
   * Map of the request and response time in every 60 sec window. There will be always 10 entry updated in the map.
   */
  private Map<Integer, RequestResponseBean> _requestBeanMap;

  public AccessLogEventListener()
  {
    JMXUtil.registerLearnJmxBean("RequestResponseTime", new RequestResponseTime(), RequestResponseTimeMBean.class);
    setRequestBeanMap(new ConcurrentHashMap<Integer, RequestResponseBean>());
    RequestBeanMapUpdate requestBeanMapUpdate = new RequestBeanMapUpdate();
    // A single daemon thread, so the pool does not keep the JVM alive; the first run is immediate,
    // then every 60 seconds.
    _scheduledThreadPool = Executors.newScheduledThreadPool(1, new NamedDaemonThreadFactory("AccessLogJMX"));
    _scheduledThreadPool.scheduleAtFixedRate(requestBeanMapUpdate, 0, 60, TimeUnit.SECONDS);
  }

  /**
   * @param event
   *          the event to process
   * @return true only if the event has been handled and should not continue along the listener chain.
   */
  @Override
  public boolean onLogEvent(LogEvent event)
  {
    // False is returned on every path, so the event always continues down the listener chain.
    if (!(event instanceof AccessLogEvent))
      return false;
    AccessLogEvent accessLogEvent = (AccessLogEvent) event;
    if (isLargeResponse(accessLogEvent))
      return false;
    _counter.incrementAndGet();
    _timer.addAndGet(accessLogEvent.getResponseMillis());
    return false;
  }
  
  
  @VisibleForTesting
  void setRequestBeanMap(Map<Integer, RequestResponseBean> requestBeanMap)
  {
    this._requestBeanMap = requestBeanMap;
  }
  
  @VisibleForTesting
  synchronized void setBucketNo(int bucketNo)
  {
    this._bucketNo = bucketNo;
  }
  
  @VisibleForTesting
  int getCounter()
  {
    return _counter.get();
  }
  
  @VisibleForTesting
  boolean isLargeResponse(AccessLogEvent accessLogEvent)
  {
    return accessLogEvent.getBytesSent() > RESPONSE_THRESHOLD;
  }
  
  
  
  /**
   * Every 60 seconds update the RequestBeanMap.
   */
  class RequestBeanMapUpdate implements Runnable
  {
    @Override
    public void run()
    {
      RequestResponseBean requestResponseBean = new RequestResponseBean();
      requestResponseBean.setCountAndTime(_counter.get(), _timer.get());
      _requestBeanMap.put(_bucketNo, requestResponseBean);
      _counter.set(0);
      _timer.set(0L);
      // After bucket 9, (9 + 1) % 10 = 0, so the oldest bucket is overwritten and the scheduled
      // task keeps map keys within 0 to 9.
      AccessLogEventListener.this.setBucketNo((_bucketNo + 1) % 10);
    }

  }

  class RequestResponseTime implements RequestResponseTimeMBean
  {
    @Override
    public long getAverageResponseTime()
    {
      int requestCount = 0;
      long responseTime = 0;
      
      for (RequestResponseBean requestResponseBean : _requestBeanMap.values())
      {
        // Minutes with no requests add nothing to either sum, so skipping them does not change the
        // result.
        if (requestResponseBean.getRequestCount() == 0)
        {
          continue;
        }
        
        requestCount += requestResponseBean.getRequestCount();
        responseTime += requestResponseBean.getResponseTime();
      }
      
      
      // Weighted by request count: buckets of 10 requests/1000 ms and 30 requests/5000 ms give
      // 6000 / 40 = 150 ms; 0 when no requests were seen, which avoids dividing by zero.
      return (requestCount == 0) ? 0 : responseTime / requestCount;
    }
  }

  /**
   * Snapshot of one minute's request count and total response milliseconds.
   */
  @VisibleForTesting
  class RequestResponseBean
  {
    private int _requestCount;
    private long _responseTime;

    int getRequestCount()
    {
      return _requestCount;
    }

    long getResponseTime()
    {
      return _responseTime;
    }

    public void setCountAndTime(int count, long time)
    {
      _requestCount = count;
      _responseTime = time;
    }
  }
  
  class NamedDaemonThreadFactory extends NamedThreadFactory
  {

    public NamedDaemonThreadFactory(String poolName)
    {
      super(poolName);
    }

    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = super.newThread(r);
      t.setDaemon(true);
      return t;
    }

  }

}
