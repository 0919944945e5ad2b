package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.XythosId;

/**
 * String forms of the primary key of an Id.
 */
public final class IdWrapper
{
  private IdWrapper()
  {
  }

  private static Long getKey( Id id )
  {
    if ( id == null || !id.isSet() )
    {
      return null;
    }
    if ( id instanceof PkId )
    {
      return ( (PkId) id ).getKey();
    }
    if ( id instanceof XythosId )
    {
      return ( (XythosId) id ).getKey();
    }
    // Ids of other kinds count as absent, like unset ones, in all three string forms.
    return null;
  }

  /**
   * @return the primary key as a SQL literal; "NULL" for an unset or null Id
   */
  public static String getPk1AsSqlString( Id id )
  {
    Long key = getKey( id );
    // NULL is returned unquoted so it can stand in SQL text as a literal.
    return key == null ? "NULL" : key.toString();
  }

  /**
   * @return the primary key for a request parameter; "" for an unset or null Id
   */
  public static String getPk1AsRequestString( Id id )
  {
    Long key = getKey( id );
    return key == null ? "" : key.toString();
  }

  /**
   * @return the primary key as a string; null for an unset or null Id
   */
  public static String getPk1AsString( Id id )
  {
    Long key = getKey( id );
    return key == null ? null : key.toString();
  }
}
