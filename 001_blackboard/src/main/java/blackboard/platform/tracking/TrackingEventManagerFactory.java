/*
 * Keeps one TrackingEventManagerImpl, created at class initialization, and returns it from every
 * getInstance call; the factory itself cannot be instantiated.
 */
package blackboard.platform.tracking;

import blackboard.platform.tracking.impl.TrackingEventManagerImpl;

/**
 * Hands out the one {@link TrackingEventManager}.
 */
public final class TrackingEventManagerFactory
{
  private static final TrackingEventManager INSTANCE = new TrackingEventManagerImpl();

  private TrackingEventManagerFactory()
  {
  }

  public static TrackingEventManager getInstance()
  {
    return INSTANCE;
  }
}
