package blackboard.data.registry;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry entries of one owner (a user, a course, a file...), by key.
 */
public class Registry implements Serializable
{
  private static final long serialVersionUID = 8003926413270355818L;

  /**
   * Keyed by entry key. A LinkedHashMap keeps entries in the order their keys were first put, and
   * getEntries returns them in that order.
   */
  private final Map<String, RegistryEntry> _entries = new LinkedHashMap<String, RegistryEntry>();

  public Registry()
  {
  }

  /**
   * Creates a registry holding the entries; of two entries with the same key the later one wins.
   */
  public Registry( List<? extends RegistryEntry> entries )
  {
    for ( RegistryEntry entry : entries )
    {
      put( entry );
    }
  }

  public void put( RegistryEntry entry )
  {
    // Replaces any entry with the same key, which keeps its first position. The key is read now,
    // so a key changed later leaves the map out of step.
    _entries.put( entry.getKey(), entry );
  }

  /**
   * Returns the entry with the key, or null.
   */
  public RegistryEntry get( String key )
  {
    return _entries.get( key );
  }

  /**
   * Returns the value of the entry with the key, or null when there is no such entry.
   */
  public String getValue( String key )
  {
    RegistryEntry entry = _entries.get( key );
    return entry == null ? null : entry.getValue();
  }

  /**
   * Returns the value of the entry with the key, or the default when there is no such entry.
   */
  public String getValue( String key, String defaultValue )
  {
    RegistryEntry entry = _entries.get( key );
    return entry == null ? defaultValue : entry.getValue();
  }

  public RegistryEntry remove( String key )
  {
    return _entries.remove( key );
  }

  public Collection<RegistryEntry> getEntries()
  {
    // This is a live view: removing through it removes from the registry, and later puts show up
    // in it.
    return _entries.values();
  }

  public int size()
  {
    return _entries.size();
  }
}
