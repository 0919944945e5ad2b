package blackboard.db;

/**
 * A SQL statement rewritten to return at most a given number of rows. The row limit is a
 * placeholder; {@link #shouldBindFirst()} tells whether it is bound before or after the
 * placeholders of the original statement.
 */
public class MaxResultLimitedSql
{
  private final String _limitedSql;
  /**
   * This fixes where the limit goes in the bind order. Binding it at the wrong end shifts every
   * other parameter by one place.
   */
  private final boolean _bindFirst;

  public MaxResultLimitedSql( String limitedSql, boolean bindFirst )
  {
    _limitedSql = limitedSql;
    _bindFirst = bindFirst;
  }

  /**
   * @return the statement with its row limit placeholder
   */
  public String getLimitedSql()
  {
    return _limitedSql;
  }

  /**
   * @return {@code true} if the row limit is the first placeholder, {@code false} if it follows the
   *         placeholders of the original statement
   */
  public boolean shouldBindFirst()
  {
    return _bindFirst;
  }
}
