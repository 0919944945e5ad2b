package blackboard.persist.impl.mapping;

import blackboard.base.FormattedText;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handles persistence of FormattedText properties: the text column and the type column, the type
 * stored as 'H' (HTML), 'S' (smart text) or 'P' (plain text).
 */
public class FormattedTextMapping extends AbstractMapping
{
  protected final String _strTextColumn;
  protected final String _strTypeColumn;

  public FormattedTextMapping( String strName, String strTextColumn, String strTypeColumn, Use eInsertUse,
                               Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, eInsertUse, eUpdateUse, bPrimaryKey );
    _strTextColumn = strTextColumn;
    _strTypeColumn = strTypeColumn;
  }

  @Override
  public String[] getColumns()
  {
    return new String[] { _strTextColumn, _strTypeColumn };
  }

  /**
   * @return the type of a stored code; the default type for an unknown or null code
   */
  public static FormattedText.Type codeToType( String code )
  {
    if ( code != null )
    {
      // The code is trimmed, so a padded CHAR value such as "H " still matches.
      switch ( code.trim() )
      {
        case "H":
          return FormattedText.Type.HTML;
        case "S":
          return FormattedText.Type.SMART_TEXT;
        case "P":
          return FormattedText.Type.PLAIN_TEXT;
        default:
          break;
      }
    }
    return FormattedText.Type.DEFAULT;
  }

  /**
   * @return the type of a stored code ('H', 'S', 'P') or of a type's external name ("HTML"); the
   *         default type for anything else
   */
  public static FormattedText.Type stringToType( String value )
  {
    // Longer strings are taken as external names and one character as a code. "HTML" and "H" both
    // give HTML; "" gives the default type.
    if ( value != null && value.trim().length() > 1 )
    {
      try
      {
        return FormattedText.Type.fromExternalString( value.trim() );
      }
      catch ( IllegalArgumentException e )
      {
        return FormattedText.Type.DEFAULT;
      }
    }
    return codeToType( value );
  }

  /**
   * @return true if text of the type is HTML (HTML and smart text)
   */
  public static boolean typeToHtmlInd( FormattedText.Type type )
  {
    // Together with typeToLineBreakInd, this gives two flags that flagsToType maps back: HTML is
    // (true, false), smart text (true, true), plain text (false, true).
    return !FormattedText.Type.PLAIN_TEXT.equals( type );
  }

  /**
   * @return true if line breaks in text of the type are kept literally (smart and plain text)
   */
  public static boolean typeToLineBreakInd( FormattedText.Type type )
  {
    return FormattedText.Type.SMART_TEXT.equals( type ) || FormattedText.Type.PLAIN_TEXT.equals( type );
  }

  /**
   * @return the type of the two flags of {@link #typeToHtmlInd} and {@link #typeToLineBreakInd}
   */
  public static FormattedText.Type flagsToType( boolean isHtml, boolean isLineBreakLiteral )
  {
    if ( !isHtml )
    {
      return FormattedText.Type.PLAIN_TEXT;
    }
    return isLineBreakLiteral ? FormattedText.Type.SMART_TEXT : FormattedText.Type.HTML;
  }

  /**
   * @return the code stored for a type
   */
  public static String typeToCode( FormattedText.Type type )
  {
    // Any other type, the default type included, is stored as "H".
    if ( FormattedText.Type.SMART_TEXT.equals( type ) )
    {
      return "S";
    }
    if ( FormattedText.Type.PLAIN_TEXT.equals( type ) )
    {
      return "P";
    }
    return "H";
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    String text = rst.getString( MappingUtils.buildColumnAlias( strTableAlias, _strTextColumn ) );
    String type = rst.getString( MappingUtils.buildColumnAlias( strTableAlias, _strTypeColumn ) );
    // Null only when both columns are null. A type with null text still gives a FormattedText.
    if ( text == null && type == null )
    {
      return null;
    }
    return new FormattedText( text, codeToType( type ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    String text = stmt.getString( nStartPos );
    String type = stmt.getString( nStartPos + 1 );
    if ( text == null && type == null )
    {
      return null;
    }
    return new FormattedText( text, codeToType( type ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    FormattedText ft = (FormattedText) obj;
    if ( ft == null || ft.getText() == null )
    {
      stmt.setNull( nStartPos, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos, ft.getText() );
    }
    // The type column is always written, even for a null FormattedText, which gets "H".
    stmt.setString( nStartPos + 1, typeToCode( ft == null ? null : ft.getType() ) );
    // Two columns consumed: text, then type.
    return 2;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.VARCHAR );
    // The text is read as VARCHAR and the one-character type as CHAR.
    stmt.registerOutParameter( nStartPos + 1, Types.CHAR );
  }
}
