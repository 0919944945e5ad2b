package blackboard.platform.monitor.cache.impl;

import blackboard.persist.cache.ehcache.SoftReferenceElement;
import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorEvent;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;
import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.util.ObjectMemory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.distribution.CacheReplicator;
import net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;

/**
 * Ehcache-based implementation of the {@link CacheMonitor} interface.
 * 
 */
public class CacheMonitorImpl extends AbstractMonitor<CacheMonitorEvent, CacheMonitorListener>
  implements CacheMonitor
{
  /**
   * Constructor.
   * 
   * @param cache
   *          cache instance associated with this monitor
   */
  public CacheMonitorImpl(Cache cache)
  {
    super();
    
    _cache = cache;
    // The same instance is kept so close() can unregister exactly the listener that was registered
    // here.
    _callback = new EhCacheEventListener(this);
    _lastTimeSizeCalculated = 0;
    // -1 marks the size as never calculated, so the first getSize() call always calculates it.
    _size = -1;
    _numCacheElementListeners = 0;
    
    // register this monitor as a cache listener
    RegisteredEventListeners rel = _cache.getCacheEventNotificationService();
    // From here on every cache change reaches the callback. The callback fires nothing unless
    // monitoring is on.
    rel.registerListener(_callback);
  }
 
  @Override
  public void close()
  {
    // After this the cache stops calling back into this monitor, and the service no longer hands
    // it out.
    super.close();
    // unregister this monitor as a cache listener
    RegisteredEventListeners rel = _cache.getCacheEventNotificationService();
    rel.unregisterListener(_callback);
    
    // This assumes the factory returns CacheMonitorServiceImpl; any other implementation throws
    // ClassCastException here.
    CacheMonitorServiceImpl manager = (CacheMonitorServiceImpl)CacheMonitorServiceFactory.getInstance();
    manager.removeMonitor(this);
  }

  /*
   * Event dispatching. ======================================================================
   */

  @Override
  public void fireEvent(CacheMonitorEvent event, CacheMonitorListener listener)
  {
    // fire cache status events
    if (event instanceof CacheDisposeEvent && listener instanceof CacheStatusListener)
    {
      // Each branch matches the event type and the listener type together. An event given to a
      // listener of the other kind matches no branch and is dropped.
      CacheStatusEvent cse = (CacheStatusEvent)event;
      CacheStatusListener csl = (CacheStatusListener)listener;
      csl.cacheDisposed(cse);
    }
    else if (event instanceof CacheEmptiedEvent && listener instanceof CacheStatusListener)
    {
      CacheStatusEvent cse = (CacheStatusEvent)event;
      CacheStatusListener csl = (CacheStatusListener)listener;
      csl.cacheEmptied(cse);
    }
    else if (event instanceof CacheStatusEvent && listener instanceof CacheStatusListener)
    {
      // This branch catches status events that are neither dispose nor emptied. Those two are
      // CacheStatusEvents too, so this branch must stay after theirs.
      CacheStatusEvent cse = (CacheStatusEvent)event;
      CacheStatusListener csl = (CacheStatusListener)listener;
      csl.cacheStatsUpdated(cse);
    }
    // fire cache element events
    else if (event instanceof CacheElementAddedEvent && listener instanceof CacheElementListener)
    {
      CacheElementEvent cee = (CacheElementEvent)event;
      CacheElementListener cel = (CacheElementListener)listener;
      cel.elementAdded(cee);
    }
    else if (event instanceof CacheElementEvictedEvent && listener instanceof CacheElementListener)
    {
      CacheElementEvent cee = (CacheElementEvent)event;
      CacheElementListener cel = (CacheElementListener)listener;
      cel.elementEvicted(cee);
    }
    else if (event instanceof CacheElementExpiredEvent && listener instanceof CacheElementListener)
    {
      CacheElementEvent cee = (CacheElementEvent)event;
      CacheElementListener cel = (CacheElementListener)listener;
      cel.elementExpired(cee);
    }
    else if (event instanceof CacheElementRemovedEvent && listener instanceof CacheElementListener)
    {
      CacheElementEvent cee = (CacheElementEvent)event;
      CacheElementListener cel = (CacheElementListener)listener;
      cel.elementRemoved(cee);
    }
    else if (event instanceof CacheElementUpdatedEvent && listener instanceof CacheElementListener)
    {
      CacheElementEvent cee = (CacheElementEvent)event;
      CacheElementListener cel = (CacheElementListener)listener;
      cel.elementUpdated(cee);
    }
  }

  public boolean isMonitoringCacheElementEvents()
  {
    // The counter goes up for every listener passed to addMonitorListener, whatever its kind.
    return _numCacheElementListeners > 0 && isMonitoring();
  }

  @Override
  public void addMonitorListener(CacheMonitorListener listener)
  {
    super.addMonitorListener(listener);
    _numCacheElementListeners++;
  }

  @Override
  public void removeMonitorListener(CacheMonitorListener listener)
  {
    super.removeMonitorListener(listener);
    _numCacheElementListeners--;
  }
 
  /*
   * CacheMonitor implementation. ===========================================================
   */

  @Override
  public String getCacheName()
  {
    return _cache.getName();
  }

  @Override
  public int getDiskBufferSize()
  {
    return _cache.getCacheConfiguration().getDiskSpoolBufferSizeMB();
  }

  @Override
  public String getEvictionPolicy()
  {
    return _cache.getCacheConfiguration().getMemoryStoreEvictionPolicy().toString();
  }

  @Override
  public long getNumDiskHits()
  {
    return _cache.getStatistics().localDiskHitCount();
  }

  @Override
  public long getTimeToIdle()
  {
    return _cache.getCacheConfiguration().getTimeToIdleSeconds();
  }

  @Override
  public long getTimeToLive()
  {
    return _cache.getCacheConfiguration().getTimeToLiveSeconds();
  }

  @Override
  public boolean getIsDiskPersistent()
  {
    // Disk persistence is always reported as off.
    return false;
  }

  @Override
  public boolean getIsEternal()
  {
    return _cache.getCacheConfiguration().isEternal();
  }

  @Override
  public boolean getIsClusterInvalidated()
  {
    // Replication is detected by whether any CacheReplicator is among the cache's registered
    // listeners.
    return null != getCacheReplicator();
  }

  @Override
  public boolean getIsAsynchronous()
  {
    CacheReplicator cacheReplicator = getCacheReplicator();
    // instanceof is false for null, so a cache with no replicator reports false.
    return (cacheReplicator instanceof RMIAsynchronousCacheReplicator);
  }
  
  /**
   * Gets the ehCache replicator, if there is one.
   * @return the underlying EhCache cache replicator, if there is one set-up, or null if there isn't one. 
   */
  private CacheReplicator getCacheReplicator()
  {
    // Loop through listeners to find a replicator
    Set<CacheEventListener> cacheEventListeners = _cache.getCacheEventNotificationService().getCacheEventListeners();
    // The first replicator found is returned. If there are several, the set's iteration order
    // decides which one.
    for (CacheEventListener listener : cacheEventListeners)
    {
      if (listener instanceof CacheReplicator)
      {
        return (CacheReplicator) listener;
      }
    }
    // If we haven't returned, there is no replicator
    return null;
  }

  @Override
  public boolean getIsOverflowToDisk()
  {
    PersistenceConfiguration persistConfig = _cache.getCacheConfiguration().getPersistenceConfiguration();
    // Only the LOCALTEMPSWAP strategy counts as overflow. Any other strategy, or no persistence
    // configuration, reports false.
    return null != persistConfig && PersistenceConfiguration.Strategy.LOCALTEMPSWAP == persistConfig.getStrategy();
  }

  @Override
  public long getLength()
  {
    // This is the element count. getSize() is a byte estimate of the values.
    return _cache.getStatistics().getSize();
  }

  @Override
  public long getMaxElementsInMemory()
  {
    return _cache.getCacheConfiguration().getMaxEntriesLocalHeap();
  }

  @Override
  @Deprecated
  public int getMaxElementsOnDisk()
  {
    // The cast truncates: 2147483648 on disk becomes -2147483648.
    return (int)getMaxEntriesOnDisk();
  }
  
  @Override
  public long getMaxEntriesOnDisk()
  {
    return _cache.getCacheConfiguration().getMaxEntriesLocalDisk();
  }

  @Override
  public long getNumElementsInMemory()
  {
    return _cache.getStatistics().getLocalHeapSize();
  }

  @Override
  public long getNumHits()
  {
    return _cache.getStatistics().cacheHitCount();
  }

  @Override
  public long getNumMisses()
  {
    return _cache.getStatistics().cacheMissCount();
  }

  /**
   * The result is cached for SIZE_CALCULATION_PERIOD (5000 ms). If one call calculates at t=1000,
   * calls before t=6000 return the stored value and the first call at or after t=6000 calculates
   * again.
   */
  @Override
  public long getSize()
  {
    // Only update the size when the current size hasn't been calculated
    // or we have passed some threshold
    if (_size != -1 && System.currentTimeMillis() - _lastTimeSizeCalculated < SIZE_CALCULATION_PERIOD)
      return _size;
    // build a list of the elements in the cache
    List<?> keys = _cache.getKeysWithExpiryCheck();
    List<Object> elements = new ArrayList<Object>(keys.size());
    for (Object key : keys)
    {
      // getQuiet reads without updating statistics, so the walk leaves hit counts and idle times
      // unchanged.
      Element e = _cache.getQuiet(key);
      // A key can be removed or expire between listing the keys and reading it.
      if (null == e)
      {
        continue;        
      }
      // Caches can contain SoftReferenceElements; unwrap the real value.
      Object value = SoftReferenceElement.getValue(e);
      // Entries whose value is null are left out of the size.
      if (value == null)
      {
        continue;
      }
      elements.add(value);
    }
    // let ObjectMemory determine the size
    // this is *very* time-consuming
    // note: this could lead to system-wide slow-down as the garbage
    // collector may need to run to clean up memory that is used in
    // this calculation
    _size = new ObjectMemory().sizeof(elements);
    // The timestamp is taken after the calculation, so the 5000 ms period starts when it finishes.
    _lastTimeSizeCalculated = System.currentTimeMillis();
    return _size;
  }

  @Override
  public boolean hasLiveCache()
  {
    return Status.STATUS_ALIVE.equals(_cache.getStatus());
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{cache");
    sb.append(" name=\"").append(getCacheName()).append("\"");
    sb.append(" length=").append(getLength());
    sb.append(" inMemory=").append(getNumElementsInMemory());
    // This may trigger the full, slow size calculation.
    sb.append(" size=").append(getSize());
    sb.append(" hits=").append(getNumHits());
    sb.append(" misses=").append(getNumMisses());
    sb.append(" diskHits=").append(getNumDiskHits());
    sb.append(" buf=").append(getDiskBufferSize());
    sb.append(" TTI=").append(getTimeToIdle());
    sb.append(" TTL=").append(getTimeToLive());
    sb.append(" evictionPolicy=").append(getEvictionPolicy());
    sb.append(" diskPersistent=").append((getIsDiskPersistent() ? "Y" : "N"));
    sb.append(" diskOverflow=").append((getIsOverflowToDisk() ? "Y" : "N"));
    sb.append(" eternal=").append((getIsEternal() ? "Y" : "N"));
    sb.append(" clusterInvalidated=").append((getIsClusterInvalidated() ? "Y" : "N"));
    sb.append(" asynchronous=").append((getIsAsynchronous() ? "Y" : "N"));
    sb.append(" alive=").append((hasLiveCache() ? "Y" : "N"));
    sb.append("}");
    return sb.toString();
  }

  /*
   * Inner classes. =========================================================================
   */

  /**
   * Ehcache event listener that forwards cache changes to the monitor
   */
  private static class EhCacheEventListener implements CacheEventListener
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor providing the live view into the state of the cache
     */
    public EhCacheEventListener(CacheMonitorImpl monitor)
    {
      _monitor = monitor;
    }

    @Override
    public void dispose()
    {
      // Dispose and emptied events need only isMonitoring(). The element events below also need a
      // listener count above zero.
      if (_monitor.isMonitoring())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheDisposeEvent(_monitor));
      }
    }

    @Override
    public void notifyRemoveAll(Ehcache cache)
    {
      if (_monitor.isMonitoring())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheEmptiedEvent(_monitor));
      }
    }

    @Override
    public void notifyElementEvicted(Ehcache cache, Element element)
    {
      if (_monitor.isMonitoringCacheElementEvents())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheElementEvictedEvent(_monitor, element));
      }
    }

    @Override
    public void notifyElementExpired(Ehcache cache, Element element)
    {
      if (_monitor.isMonitoringCacheElementEvents())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheElementExpiredEvent(_monitor, element));
      }
    }

    @Override
    public void notifyElementPut(Ehcache cache, Element element) throws CacheException
    {
      if (_monitor.isMonitoringCacheElementEvents())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheElementAddedEvent(_monitor, element));
      }
    }

    @Override
    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException
    {
      if (_monitor.isMonitoringCacheElementEvents())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheElementRemovedEvent(_monitor, element));
      }
    }

    @Override
    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException
    {
      if (_monitor.isMonitoringCacheElementEvents())
      {
        _monitor.getMonitorSupport().fireEvent(new CacheElementUpdatedEvent(_monitor, element));
      }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
      // Cloning is refused because this listener is bound to one monitor; a copy would forward
      // another cache's events to it.
      throw new CloneNotSupportedException();
    }

    /**
     * Monitor providing a live view into the state of the cache
     */
    private final CacheMonitorImpl _monitor;
  }

  /**
   * Cache dispose event for tracking cache removals.
   */
  public static class CacheDisposeEvent extends CacheStatusEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     */
    public CacheDisposeEvent(CacheMonitor monitor)
    {
      super(monitor);
    }
  }

  /**
   * Cache empty event for tracking when caches are emptied.
   */
  public static class CacheEmptiedEvent extends CacheStatusEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     */
    public CacheEmptiedEvent(CacheMonitor monitor)
    {
      super(monitor);
    }
  }

  /**
   * Cache element added event for tracking element insertions.
   */
  public static class CacheElementAddedEvent extends CacheElementEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     * @param element
     *          cache element
     */
    public CacheElementAddedEvent(CacheMonitor monitor, Element element)
    {
      super(monitor, element);
    }
  }
  
  /**
   * Cache element evicted event for tracking element evictions.
   */
  public static class CacheElementEvictedEvent extends CacheElementEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     * @param element
     *          cache element
     */
    public CacheElementEvictedEvent(CacheMonitor monitor, Element element)
    {
      super(monitor, element);
    }
  }
  
  /**
   * Cache element expired event for tracking element expirations.
   */
  public static class CacheElementExpiredEvent extends CacheElementEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     * @param element
     *          cache element
     */
    public CacheElementExpiredEvent(CacheMonitor monitor, Element element)
    {
      super(monitor, element);
    }
  }
  
  /**
   * Cache element removed event for tracking element removals.
   */
  public static class CacheElementRemovedEvent extends CacheElementEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     * @param element
     *          cache element
     */
    public CacheElementRemovedEvent(CacheMonitor monitor, Element element)
    {
      super(monitor, element);
    }
  }
  
  /**
   * Cache element updated event for tracking element changes.
   */
  public static class CacheElementUpdatedEvent extends CacheElementEvent
  {
    /**
     * Constructor.
     * 
     * @param monitor
     *          monitor responsible for generating the event
     * @param element
     *          cache element
     */
    public CacheElementUpdatedEvent(CacheMonitor monitor, Element element)
    {
      super(monitor, element);
    }
  }

  /**
   * Length of time in milliseconds to wait before recalculating the size of
   * the cache.
   */
  private static final long SIZE_CALCULATION_PERIOD = 5000L;

  /**
   * Underlying cache which provides the metrics reported by this monitor.
   */
  private final Cache _cache;

  /**
   * Cache event listener that forwards cache events to this monitor.
   */
  private final EhCacheEventListener _callback;
  
  /**
   * Last time the cache size was calculated
   */
  private long _lastTimeSizeCalculated;

  /**
   * Size of the cache (in bytes) based on the last time the size was calculated
   */
  private long _size;
  
  /**
   * Number of registered monitor listeners
   */
  private int _numCacheElementListeners;
}
