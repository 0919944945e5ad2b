package blackboard.persist.metadata.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.metadata.EnumeratedAttributeDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Maps an enumerated property: its value is stored as a string and must be one of the definition's
 * values.
 */
public class EnumeratedAttributeValueMapping extends StringMapping
{
  private final EnumeratedAttributeDefinition _definition;

  public EnumeratedAttributeValueMapping( EnumeratedAttributeDefinition definition, Use insertUse, Use updateUse )
  {
    super( definition.getName(), definition.getColumnName(), insertUse, updateUse, false );
    _definition = definition;
  }

  /**
   * @throws PersistenceException when the value is not one of the definition's values
   */
  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // null skips the check and goes to the string mapping. Other values match by toString()
    // against the list using equals, so the match is case-sensitive.
    if ( obj != null && !_definition.getEnumeratedValues().contains( obj.toString() ) )
    {
      throw new PersistenceException( "Value " + obj + " is not one of the values of " + _definition.getName() + ": "
                                      + _definition.getEnumeratedValues() );
    }
    // The count returned by the string mapping is what SimpleDbMappingQueryContext uses to advance
    // the bind index.
    return super.marshall( container, stmt, nStartPos, obj );
  }
}
