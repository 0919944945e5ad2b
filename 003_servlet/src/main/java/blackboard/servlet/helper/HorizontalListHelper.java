/*
 * Collects list-row metadata keyed by each entry's name, in insertion order; adding a name again
 * replaces its metadata but keeps its first position.
 */
package blackboard.servlet.helper;

import blackboard.servlet.data.ngui.ListElementMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class HorizontalListHelper 
{
  private final Map<String, ListElementMetadata> _rowMetaData = new LinkedHashMap<>();

  /**
   * @param metadata the metadata to add
   */
  public void addRowMetadata(ListElementMetadata metadata)
  {
    _rowMetaData.put(metadata.getName(), metadata);
  } 
  
  public Map<String, ListElementMetadata> getRowMetaData()
  {
    return _rowMetaData;
  }
}
