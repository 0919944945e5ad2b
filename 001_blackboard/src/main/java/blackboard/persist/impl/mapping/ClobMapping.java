/*
 * Reuses StringMapping's text handling unchanged. Its only addition is the IDbLobMapping marker,
 * which DbObjectMapDelegate.hasLobs checks to decide whether a map holds large objects.
 */
package blackboard.persist.impl.mapping;

/**
 * Handles persistence of String properties stored in a large text column.
 */
public class ClobMapping extends StringMapping implements IDbLobMapping
{
  public ClobMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  public ClobMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey,
                      boolean bMultiByte )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, bMultiByte );
  }
}
