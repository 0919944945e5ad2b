package blackboard.persist.metadata.service;

/**
 * Thrown when the entity type registry knows no entity type for a key or a DataType.
 */
public class EntityTypeNotFoundException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so registry callers need not declare it.
   */
  public EntityTypeNotFoundException( String message )
  {
    super( message );
  }
}
