/*
 * Turns key strings and numbers into PkId objects tied to this container, and decides whether an
 * Id belongs to it. String keys are trimmed and may be the unset marker; otherwise they must match
 * ID_PATTERN. Errors from parsing or from PkId construction are rethrown as PersistenceException.
 */
package blackboard.persist;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Id handling shared by the Containers whose objects are keyed by database primary keys (PkId).
 */
abstract class AbstractDbContainer implements Container
{
  /** "_pk1_pk2" with the leading underscore optional, or a plain pk1. */
  private static final Pattern ID_PATTERN = Pattern.compile( "^_?(\\d+)(?:_(\\d+))?$" );

  @Override
  public Id generateId( DataType dataType, String key ) throws PersistenceException
  {
    if ( key == null )
    {
      throw new PersistenceException( "Cannot generate an Id from a null key" );
    }
    String trimmed = key.trim();
    // The unset marker maps to the shared unset Id instead of being parsed.
    if ( UnsetId.EXTERNAL_STRING.equals( trimmed ) )
    {
      return Id.UNSET_ID;
    }
    Matcher m = ID_PATTERN.matcher( trimmed );
    if ( !m.matches() )
    {
      throw new PersistenceException( "Invalid Id: " + key );
    }
    try
    {
      long pk1 = Long.parseLong( m.group( 1 ) );
      // A missing second part defaults pk2 to 1, so "42" and "_42_1" produce the same keys.
      int pk2 = ( m.group( 2 ) == null ) ? 1 : Integer.parseInt( m.group( 2 ) );
      return new PkId( this, dataType, pk1, pk2 );
    }
    catch ( IllegalArgumentException e )
    {
      // NumberFormatException is an IllegalArgumentException, so a pk1 beyond the long range or a
      // pk2 beyond the int range also ends up here.
      throw new PersistenceException( "Invalid Id: " + key, e );
    }
  }

  @Override
  @Deprecated
  public Id generateId( DataType dataType, int pk1, int pk2 ) throws PersistenceException
  {
    try
    {
      return new PkId( this, dataType, pk1, pk2 );
    }
    catch ( IllegalArgumentException e )
    {
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  @Override
  public Id generateId( DataType dataType, long pk1 ) throws PersistenceException
  {
    try
    {
      return new PkId( this, dataType, pk1 );
    }
    catch ( IllegalArgumentException e )
    {
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  @Override
  public boolean isValidId( Id id )
  {
    if ( id == null || !id.isSet() )
    {
      return false;
    }
    Container c = id.getContainer();
    // An Id with no container is accepted, as is one made by this container; an Id from another
    // container is not.
    return c == null || c == this;
  }
}
