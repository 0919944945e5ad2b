package blackboard.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An object that the persistence layer can identify: it carries an {@link Id} and names its
 * {@link DataType}.
 */
public interface Identifiable
{
  /**
   * Returns the unique identifier of this object.
   */
  public Id getId();

  /**
   * Sets the unique identifier of this object.
   */
  public void setId( Id id );

  /**
   * Returns the data type of this object.
   */
  public DataType getDataType();
}
