package blackboard.persist.impl.mapping;

/**
 * An ExtendedData property stored in an ordinary text column instead of a large one.
 */
public class ExtendedDataSimpleMapping extends ExtendedDataMapping
{
  /**
   * Inherits every behaviour of ExtendedDataMapping, including the JSON format and NULL for empty.
   */
  public ExtendedDataSimpleMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse );
  }
}
