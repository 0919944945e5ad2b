package blackboard.data;

import java.util.Calendar;

/**
 * The contract of the attribute-based data objects ({@link BbObject}): an identifiable object whose
 * state lives in a {@link BbAttributes} set, with creation and modification dates, that can check
 * itself before it is saved.
 */
public interface IBbObject extends Identifiable
{
  /**
   * Returns the attributes that hold this object's state.
   */
  public BbAttributes getBbAttributes();

  /**
   * Returns the date this object was created, or null when it is not known.
   */
  public Calendar getCreatedDate();

  /**
   * Sets the date this object was created.
   */
  public void setCreatedDate( Calendar createdDate );

  /**
   * Returns the date this object was last modified, or null when it is not known.
   */
  public Calendar getModifiedDate();

  /**
   * Sets the date this object was last modified.
   */
  public void setModifiedDate( Calendar modifiedDate );

  /**
   * Checks the object's values.
   *
   * @throws ValidationException when a value is missing or invalid
   */
  public void validate() throws ValidationException;
}
