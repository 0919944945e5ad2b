package blackboard.data;

/**
 * The row status stored with users, courses, memberships and other records: 0 enabled,
 * 1 soft-deleted, 2 disabled, 3 delete pending, 4 copy pending. The ordinal of each value is its
 * stored code, so the order must not change.
 */
public enum RowStatus
{
  /**
   * The order fixes the stored codes, so new statuses go only at the end.
   */
  Enabled, SoftDelete, Disabled, DeletePending, CopyPending;

  /**
   * Returns the stored code.
   */
  public int getCode()
  {
    return ordinal();
  }

  /**
   * Returns the status with the given stored code.
   *
   * @throws IllegalArgumentException when no status has that code
   */
  public static RowStatus fromCode( int code )
  {
    RowStatus[] values = values();
    // Turns a bad code into an IllegalArgumentException rather than an array index error.
    if ( code < 0 || code >= values.length )
    {
      throw new IllegalArgumentException( "No row status with code " + code );
    }
    return values[code];
  }

  /**
   * Returns the status from its external form: the stored code ("0") or the name ("Enabled",
   * any case).
   *
   * @throws IllegalArgumentException when the text names no status
   */
  public static RowStatus fromExternalString( String externalString )
  {
    // Null is read as blank text, which names no status, so it also throws.
    String text = externalString == null ? "" : externalString.trim();
    try
    {
      // A number outside 0 to 4 throws from fromCode without falling back to name matching.
      // Surrounding spaces are trimmed first, so " 2 " gives Disabled.
      return fromCode( Integer.parseInt( text ) );
    }
    catch ( NumberFormatException e )
    {
      for ( RowStatus status : values() )
      {
        if ( status.name().equalsIgnoreCase( text ) )
        {
          return status;
        }
      }
      throw new IllegalArgumentException( "No row status " + externalString );
    }
  }
}
