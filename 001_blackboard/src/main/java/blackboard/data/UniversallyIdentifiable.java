package blackboard.data;

/**
 * An {@link Identifiable} that also carries a universally unique id (UUID), which stays the same
 * across copies and exports of the object.
 */
public interface UniversallyIdentifiable extends Identifiable
{
  /**
   * Returns the UUID, assigning one (and storing it) when the object has none yet.
   */
  public String getUuid();

  /**
   * Returns the UUID as it is held by the object, or null when none is set.
   */
  public String getRawUuid();

  /**
   * Sets the UUID.
   */
  public void setUuid( String uuid );
}
