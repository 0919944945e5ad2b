package blackboard.persist.impl.mapping;

/**
 * A FormattedText property whose text is stored in a large text column.
 */
public class FormattedTextClobMapping extends FormattedTextMapping implements IDbLobMapping
{
  public FormattedTextClobMapping( String strName, String strTextColumn, String strTypeColumn, Use eInsertUse,
                                   Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strTextColumn, strTypeColumn, eInsertUse, eUpdateUse, bPrimaryKey );
  }
}
