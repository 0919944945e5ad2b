package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.impl.mapping.Mapping;

/**
 * How an annotated field takes part in inserts, updates or database access.
 */
public enum Use
{
  /** The field's value is written. */
  Input( Mapping.Use.INPUT ),
  /** The value is produced by the database (a generated key). */
  Output( Mapping.Use.OUTPUT ),
  /** The field is left out. */
  None( Mapping.Use.NONE );

  private final Mapping.Use _dbMappingUse;

  /**
   * Each constant is bound to exactly one Mapping.Use, so a new constant needs its own counterpart
   * there.
   */
  Use( Mapping.Use dbMappingUse )
  {
    _dbMappingUse = dbMappingUse;
  }

  /**
   * @return the matching use of the mapping layer
   */
  public Mapping.Use toDbMappingUse()
  {
    return _dbMappingUse;
  }
}
