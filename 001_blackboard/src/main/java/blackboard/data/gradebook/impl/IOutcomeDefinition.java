package blackboard.data.gradebook.impl;

import blackboard.data.IBbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Object interface for outcome definitions.
 * 
 * @deprecated All operations on this class should be done via other data persistence layers. Modifying this bean
 *             programmatically should be avoided!
 * 
 */
@Deprecated
public interface IOutcomeDefinition extends IBbObject
{

  /**
   * This type is built from the concrete OutcomeDefinition class rather than from this interface.
   */
  public static final DataType DATA_TYPE = new DataType(OutcomeDefinition.class);

  /**
   * Gets the data type for this object.
   */
  public DataType getDataType();

  /**
   * Gets the id for the corresponding course object
   * 
   * @return <code>blackboard.persist.Id</code>
   */
  public Id getCourseId();

  /**
   * Assigns the course object that this outcome is associated
   * 
   * @param courseId
   */
  public void setCourseId(Id courseId);

  /**
   * Gets the id for the corresponding outcome definition category object.
   * 
   * @return <code>blackboard.persist.Id</code>
   */
  public Id getCategoryId();

  /**
   * Assigns the outcome definition category that this outcome is associated with.
   * 
   * @param categoryId
   */
  public void setCategoryId(Id categoryId);

  /**
   * Gets the id for the corresponding grading scale object
   * 
   * @return <code>blackboard.persist.Id</code>
   */
  public Id getScaleId();

  /**
   * Assigns the grade scale to use for grading this <code>OutcomeDefinition</code>.
   * 
   * @param scaleId
   */
  public void setScaleId(Id scaleId);

  /**
   * The title is plain text with no constraint enforced at this level.
   */
  public String getTitle();

  public void setTitle(String title);

  /**
   * Retrieves a description for this outcome.
   * 
   * @return The description of this gradable criteria
   */
  public String getDescription();

  /**
   * Assigns the given String value to this OutcomeDefinition's description attribute
   * 
   * @param description
   */
  public void setDescription(String description);

  /**
   * Position is an int ordering value. Nothing here requires it to be unique or non-negative.
   */
  public int getPosition();

  public void setPosition(int position);

  /**
   * Gets the due date for the outcome grading
   * 
   * @return <code>Calendar</code>
   */
  public Calendar getDueDate();

  /**
   * Assigns the outcome grading due date
   * 
   * @param dueDate
   */
  public void setDueDate(Calendar dueDate);

  /**
   * The handler URL and link id are independent strings, each with its own attribute name in
   * GradebookDef.
   */
  public String getHandlerUrl();

  public void setHandlerUrl(String handlerUrl);

  public String getLinkId();

  public void setLinkId(String linkId);

  /**
   * The visibility flag is stored apart from any grading data.
   */
  public boolean isVisible();

  public void setVisible(boolean flag);

  /**
   * Gets the total amount of possible points for this outcome.
   * 
   * @deprecated use {@link #getPossibleBigDecimal()}
   * @return float
   */
  @Deprecated
  public float getPossible();

  /**
   * Gets the total amount of possible points for this outcome.
   * 
   * @return {@link BigDecimal}
   */
  public BigDecimal getPossibleBigDecimal();

  /**
   * Assigns the total amount of possible points for this outcome.
   * 
   * @param possible
   * @deprecated use {@link #setPossible(BigDecimal)}
   */
  @Deprecated
  public void setPossible(float possible);

  /**
   * Assigns the total amount of possible points for this outcome.
   * 
   * @param possibleBD
   */
  public void setPossible(BigDecimal possibleBD);

  /**
   * Gets the weight of this outcome in the course's weighted grading scheme.
   * 
   * @return float
   * @deprecated use {@link #getWeightBigDecimal}
   */
  @Deprecated
  public float getWeight();

  /**
   * Gets the weight of this outcome in the course's weighted grading scheme.
   * 
   * @return {@link BigDecimal}
   */
  public BigDecimal getWeightBigDecimal();

  /**
   * Assigns the weight of this outcome in the course's weighted grading scheme.
   * 
   * @param weight
   * @deprecated use {@link #setWeight(BigDecimal)}
   */
  @Deprecated
  public void setWeight(float weight);

  /**
   * Assigns the weight of this outcome in the course's weighted grading scheme.
   * 
   * @param weightBD
   */
  public void setWeight(BigDecimal weightBD);

  /**
   * Retrieves a child object if present.
   * 
   * @return <code>OutcomeDefinitionCategory</code>
   */
  public OutcomeDefinitionCategory getCategory();

  /**
   * Sets the <code>blackboard.data.gradebook.impl.OutcomeDefinitionCategory</code>
   * object for this <code>blackboard.data.gradebook.impl.OutcomeDefinition</code>.
   * 
   * @param category
   */
  public void setCategory(OutcomeDefinitionCategory category);

  /**
   * Retrieves a child object if present.
   * 
   * @return <code>OutcomeDefinitionScale</code>
   */
  public OutcomeDefinitionScale getScale();

  /**
   * Sets the <code>blackboard.data.gradebook.impl.OutcomeDefinitionScale</code>
   * object for this <code>blackboard.data.gradebook.impl.OutcomeDefinition</code>.
   * 
   * @param scale
   */
  public void setScale(OutcomeDefinitionScale scale);

  /**
   * The date added is separate from the due date above and may be null.
   */
  public Calendar getDateAdded();

  public void setDateAdded(Calendar dateAdded);
}
