package blackboard.persist;

import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.regex.Pattern;

/**
 * Helpers for persisters: whether a save is an insert or an update, and Id string checks.
 */
public final class PersistUtil
{
  /**
   * Accepts "12", "_12", "12_1" and "_12_1". Only digits are allowed, so a minus sign never
   * matches.
   */
  private static final Pattern PK_ID_PATTERN = Pattern.compile( "^_?\\d+(_\\d+)?$" );

  private PersistUtil()
  {
  }

  /**
   * @return true if an object with this Id has not been stored yet, so saving it inserts a row
   */
  public static boolean willRequireInsert( Id id )
  {
    // A null Id counts as unsaved, so the object is inserted.
    return id == null || !id.isSet();
  }

  /**
   * @return true if the object's "id" mapping holds no Id that is valid in the Container
   */
  public static boolean willRequireInsert( Container container, Object target, DbObjectMap map )
      throws PersistenceException
  {
    Id id = (Id) map.getTargetValue( target, "id" );
    // Validity is decided by the Container, not by isSet alone.
    return id == null || !container.isValidId( id );
  }

  /**
   * @return true if the object's "id" mapping holds no set Id
   * @throws PersistenceRuntimeException if the Id cannot be read from the object
   */
  public static boolean willRequireInsert( Object target, DbObjectMap map )
  {
    try
    {
      // Wrapped unchecked so this overload can be used where PersistenceException cannot be
      // declared.
      return willRequireInsert( (Id) map.getTargetValue( target, "id" ) );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * @return true if the string is the external form of a database Id ("_pk1_pk2" or a number) with a
   *         positive key
   */
  public static boolean isValidPkId( String str )
  {
    if ( str == null || !PK_ID_PATTERN.matcher( str.trim() ).matches() )
    {
      return false;
    }
    String s = str.trim();
    // pk1 is the first number after an optional leading underscore: "_12_1" gives "12".
    String pk1 = s.startsWith( "_" ) ? s.substring( 1 ).split( "_" )[0] : s.split( "_" )[0];
    try
    {
      // Must be positive, as PkId requires, so "_0_1" is false. Digits beyond the long range throw
      // NumberFormatException and give false.
      return Long.parseLong( pk1 ) > 0;
    }
    catch ( NumberFormatException e )
    {
      return false;
    }
  }

  /**
   * @return the external form of the Id, or "" for a null Id
   */
  public static String createExternalIdString( Id id )
  {
    // Gives "" rather than null for a null Id, unlike Id.safeGetExternalString.
    return ( id == null ) ? "" : id.toExternalString();
  }
}
