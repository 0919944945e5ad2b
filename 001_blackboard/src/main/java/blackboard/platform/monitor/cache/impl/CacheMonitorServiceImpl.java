/*
 * Maps cache names to monitors in insertion order, guarded by the service's own lock. getMonitor
 * builds a monitor from the named cache of the platform cache manager on first request and
 * replaces closed ones, while addMonitor and removeMonitor let callers register or drop their own.
 * Both shutdown and removal close monitors that are not already closed; shutdown does so outside
 * the lock.
 */
package blackboard.platform.monitor.cache.impl;

import blackboard.persist.cache.CacheEhImpl;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * Keeps a {@link CacheMonitorImpl} for each cache of the platform's cache manager
 * ({@link CacheEhImpl#MANAGER_NAME}); a cache's monitor is made when it is first asked for.
 */
public class CacheMonitorServiceImpl implements CacheMonitorService, CorePlatformService, SingletonService
{
  /**
   * Keyed by cache name, so there is one monitor per name; a later put for the same name replaces
   * the earlier one.
   */
  private final Map<String, CacheMonitor> _monitors = new LinkedHashMap<>();

  @Override
  public synchronized void serviceInit( ConfigurationService config )
  {
    _monitors.clear();
  }

  /**
   * Closes the monitors, so that their event threads stop.
   */
  @Override
  public void serviceShutdown()
  {
    List<CacheMonitor> monitors;
    synchronized ( this )
    {
      // Copies and clears under the lock, then closes outside it, so that the monitors' close
      // calls never run while the service is locked.
      monitors = new ArrayList<>( _monitors.values() );
      _monitors.clear();
    }
    for ( CacheMonitor monitor : monitors )
    {
      // Monitors of other classes are always closed, because their closed state cannot be asked;
      // CacheMonitorImpl ones are closed only while still open.
      if ( !( monitor instanceof CacheMonitorImpl ) || !( (CacheMonitorImpl) monitor ).isClosed() )
      {
        monitor.close();
      }
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return CacheMonitorService.class;
  }

  /**
   * @return the names of the platform's caches
   */
  @Override
  public List<String> getCacheNames()
  {
    CacheManager manager = CacheManager.getCacheManager( CacheEhImpl.MANAGER_NAME );
    // Without the platform's cache manager, this falls back to the names that already have a
    // monitor; the result is a fresh list either way.
    if ( manager == null )
    {
      synchronized ( this )
      {
        return new ArrayList<>( _monitors.keySet() );
      }
    }
    return new ArrayList<>( Arrays.asList( manager.getCacheNames() ) );
  }

  @Override
  public synchronized CacheMonitor getMonitor( String cacheName )
  {
    CacheMonitor monitor = _monitors.get( cacheName );
    // A closed monitor is dropped so that a fresh one is built below: after an outside close of
    // the monitor for "x", the next getMonitor("x") makes and stores a new one.
    if ( monitor instanceof CacheMonitorImpl && ( (CacheMonitorImpl) monitor ).isClosed() )
    {
      _monitors.remove( cacheName );
      monitor = null;
    }
    if ( monitor == null )
    {
      CacheManager manager = CacheManager.getCacheManager( CacheEhImpl.MANAGER_NAME );
      Cache cache = manager == null ? null : manager.getCache( cacheName );
      if ( cache == null )
      {
        throw new IllegalArgumentException( "No cache named " + cacheName );
      }
      monitor = new CacheMonitorImpl( cache );
      _monitors.put( cacheName, monitor );
    }
    return monitor;
  }

  @Override
  public synchronized void addMonitor( CacheMonitor monitor )
  {
    if ( monitor != null )
    {
      _monitors.put( monitor.getCacheName(), monitor );
    }
  }

  @Override
  public synchronized void removeMonitor( CacheMonitor monitor )
  {
    // Only the monitor registered under its name is removed and closed; a different monitor with
    // the same name stays in place, untouched.
    if ( monitor != null && _monitors.get( monitor.getCacheName() ) == monitor )
    {
      _monitors.remove( monitor.getCacheName() );
      if ( !( monitor instanceof CacheMonitorImpl ) || !( (CacheMonitorImpl) monitor ).isClosed() )
      {
        monitor.close();
      }
    }
  }
}
