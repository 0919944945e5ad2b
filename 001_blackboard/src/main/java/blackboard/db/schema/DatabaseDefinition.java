package blackboard.db.schema;

import blackboard.db.BbDatabase;

/**
 * The databases of a virtual installation that data can live in.
 */
public enum DatabaseDefinition
{
  /** The main database. */
  Standard( "standard database" ),
  /** The statistics (reporting) database. */
  Stats( "statistics database" );

  private final String _description;

  private DatabaseDefinition( String description )
  {
    _description = description;
  }

  /**
   * @return a readable name of the database, for messages
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * @return this database of the current virtual installation
   */
  public BbDatabase getBbDatabase()
  {
    // Only Stats maps to the statistics instance; any other constant gets the main database.
    return this == Stats ? BbDatabase.getStatisticsDefaultInstance() : BbDatabase.getDefaultInstance();
  }
}
