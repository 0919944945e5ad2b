package blackboard.persist.impl.mapping;

/**
 * Handles persistence of the position of an object among its siblings. The position is stored as
 * an integer; an unset position (-1) asks the database procedures to place the object last.
 */
public class PositionMapping extends IntegerMapping
{
  /**
   * Adds nothing to IntegerMapping; the class itself marks the mapping as a position.
   */
  public PositionMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }
}
