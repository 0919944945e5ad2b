package blackboard.platform.monitor.cache;

import blackboard.persist.cache.ehcache.SoftReferenceElement;

import net.sf.ehcache.Element;

/**
 * An event about one element of a monitored cache.
 */
public class CacheElementEvent extends CacheMonitorEvent
{
  private static final long serialVersionUID = 1L;

  /**
   * Not serialized with the event. A deserialized event has a null element, so getKey and getValue
   * return null.
   */
  private final transient Element _element;

  public CacheElementEvent( CacheMonitor monitor, Element element )
  {
    super( monitor );
    _element = element;
  }

  /**
   * @return the element the event is about
   */
  public Element getElement()
  {
    return _element;
  }

  /**
   * @return the element's key, {@code null} without an element
   */
  public Object getKey()
  {
    return _element == null ? null : _element.getObjectKey();
  }

  /**
   * @return the element's value, {@code null} without an element or when the value was collected
   */
  public Object getValue()
  {
    return _element == null ? null : SoftReferenceElement.getValue( _element );
  }
}
