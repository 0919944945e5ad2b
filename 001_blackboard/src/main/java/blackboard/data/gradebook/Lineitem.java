package blackboard.data.gradebook;

import blackboard.base.BbList;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbPersister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A line item is a view over one OutcomeDefinition: every property read or written here goes
 * straight to that object, so two Lineitems built on the same definition see each other's changes.
 */
@PublicAPI
public class Lineitem extends BbObject implements Available
{
  private static final long serialVersionUID = -5317379932853995044L;

  private OutcomeDefinition _outcomeDefinition = null;

  private static final BundleManager _bundleManager = BundleManagerFactory
      .getInstance();

  public static final DataType LINEITEM_DATA_TYPE = new DataType(
      Lineitem.class);

  private AssessmentLocation _assessmentLocation = AssessmentLocation.UNSET;


  /**
   * Starts with a fresh OutcomeDefinition and an UNSET assessment location, because no internal or
   * external ID exists yet.
   */
  public Lineitem()
  {
    _outcomeDefinition = new OutcomeDefinition();
  }


  /**
   * The line item has no ID of its own; it reports the ID of the wrapped definition, so it is
   * unset until that definition has one.
   */
  @Override
  public Id getId()
  {
    return _outcomeDefinition.getId();
  }


  /**
   * The given definition is wrapped, not copied, and must not be null, since its IDs are read at
   * once.
   */
  public Lineitem(OutcomeDefinition outcomeDefinition)
  {
    _outcomeDefinition = outcomeDefinition;

		   /* Setting the assessment location based on what IDs exist in the outcome definition */
    if(null != _outcomeDefinition.getAsiDataId())
    {
      setAssessmentLocation(AssessmentLocation.INTERNAL);
    }
    else if(null != _outcomeDefinition.getLinkId() &&
        null == _outcomeDefinition.getAsiDataId())
    {
      setAssessmentLocation(AssessmentLocation.EXTERNAL);
    }
    else
    {
      setAssessmentLocation(AssessmentLocation.UNSET);
    }
  }

  public OutcomeDefinition getOutcomeDefinition()
  {
    return _outcomeDefinition;
  }

  public Id getCourseId()
  {
    return _outcomeDefinition.getCourseId();
  }

  public void setCourseId(Id id)
  {
    _outcomeDefinition.setCourseId(id);
  }

  /**
   * Method to get the ID in string form of the item that the line item represents.
   * This ID is contingent on the location of the ID which is defined by the
   * {@link AssessmentLocation} method that should be called before this method
   * is used.
   *
   * @return {@link Object}
   *      Returns an {@link Object}, but will always be a {@link String}
   *      Returns null if the AssessmentLocation is not one of AssesmentLocation.INTERNAL or AssessmentLocation.EXTERNAL
   *
   */
  public Object getAssessmentId()
  {
		   /* Return the string version of the related asset ID */
    AssessmentLocation location = getAssessmentLocation();
    if (location == AssessmentLocation.EXTERNAL)
      return (_outcomeDefinition.getLinkId());
    else if (location == AssessmentLocation.INTERNAL)
      return (_outcomeDefinition.getAsiDataId().toExternalString());
    else
      return null;
  }

  /**
   * Sets the assessment Id that the line item represents. In some cases this
   * will be an internal ID that is within the Learning System, and in some cases
   * it will be an identifier from an external system.
   *
   * @param id The assessment Id that the line item represents
   * @param location The {@link AssessmentLocation} for the given ID
   */
  public void setAssessmentId(Object id, AssessmentLocation location)
  {
    // The location and the runtime type of the ID must agree: EXTERNAL takes a String and INTERNAL
    // takes an Id. Any other pairing, including a null ID or an UNSET location, falls through to
    // the error branch.
    if (location == AssessmentLocation.EXTERNAL && id instanceof String)
      setExternalAssessmentId((String) id);
    else if (location == AssessmentLocation.INTERNAL && id instanceof Id)
      setInternalAssessmentId((Id) id);
    else
    {
      // Both IDs are cleared before the exception is thrown, so a rejected call still wipes any
      // earlier assessment ID.
      clearAssessmentId();
      throw new IllegalArgumentException("The ID passed in does not conform to"
          + " the standard required for the assessment location supplied.");
    }
  }

  /**
   * Sets the assessment Id that the line item represents. The ID related here
   * is the internal ID assigned by the Learning System, upon creation. This
   * ID is used for references back to content in the Learning System. Setting
   * this id will clear out any previously set external assessment Id, and
   * auto-magically set the assessment location as well.
   *
   * @param id The assessment Id that the line item represents
   */
  protected void setInternalAssessmentId(Id id)
  {
    // Internal and external IDs exclusive: setting one nulls the other, which keeps the location
    // derived in getAssessmentLocation() unambiguous.
    _outcomeDefinition.setLinkId(null);
    _outcomeDefinition.setAsiDataId(id);
    setAssessmentLocation(AssessmentLocation.INTERNAL);
  }

  /**
   * Sets the assessment Id that the line item represents. The ID related here
   * is an external id that is related to some external system. This essentially
   * attaches metadata to the line item that is imported from external systems.
   * Setting this id will clear out any previously set internal assessment
   * Id, and auto-magically set the assessment location as well.
   *
   * @param id The assessment Id that the line item represents
   */
  protected void setExternalAssessmentId(String id)
  {
    _outcomeDefinition.setLinkId(id);
    _outcomeDefinition.setAsiDataId(null);
    setAssessmentLocation(AssessmentLocation.EXTERNAL);
  }

  /**
   * Clears the assessment Id that the line item represents. It will clear out
   * any values set for internal or external ids.
   */
  protected void clearAssessmentId()
  {
    _outcomeDefinition.setAsiDataId(null);
    _outcomeDefinition.setLinkId(null);
    setAssessmentLocation(AssessmentLocation.UNSET);
  }

  /**
   * Method to determine if the ID returned by {@link #getAssessmentId()} is
   * one that is external or internal to the Learning System.
   *
   * @return {@link AssessmentLocation}
   */
  public AssessmentLocation getAssessmentLocation()
  {
		/* Setting the location based on what IDs exist in the outcome definition */
    if(null != _outcomeDefinition.getAsiDataId())
    {
      setAssessmentLocation(AssessmentLocation.INTERNAL);
    }
    else if(null != _outcomeDefinition.getLinkId() )
    {
      setAssessmentLocation(AssessmentLocation.EXTERNAL);
    }
    else
    {
      setAssessmentLocation(AssessmentLocation.UNSET);
    }

    return _assessmentLocation;
  }

  /**
   * Method to set the location of the ID returned by {@link #getAssessmentId()}.
   * The default value for this variable is AssessmentLocation.UNSET
   *
   * @param assessmentLocation
   *      The location of the assessmentId -
   *      Should be one of the following:
   *      AssessmentLocation.EXTERNAL
   *      AssessmentLocation.INTERNAL
   *      AssessmentLocation.UNSET
   */
  public void setAssessmentLocation(AssessmentLocation assessmentLocation)
  {
    // Stores the value without checking it against the IDs that are present. getAssessmentId()
    // derives the location again from the IDs before reading either of them.
    _assessmentLocation = assessmentLocation;
  }


  public String getName()
  {
    return _outcomeDefinition.getTitle();
  }

  public void setName(String strName)
  {
    _outcomeDefinition.setTitle(strName);
  }

  public String getType()
  {
    // A definition with no category yields an empty string, never null, so the null check on the
    // type in validate() does not fire for a missing category.
    if (_outcomeDefinition.getCategory() == null) {
      return "";
    }

    return (_outcomeDefinition.getCategory().getTitle());
  }

  /**
   * Sets the type of line item to display
   * @param strType
   */
  public void setType(String strType) throws IllegalArgumentException
  {
    // get the category based on the passed in type
    try
    {
      OutcomeDefinitionCategory category = null;
      try
      {
        OutcomeDefinitionCategoryDbLoader odcLoader = OutcomeDefinitionCategoryDbLoader.Default.getInstance();
        category = odcLoader.loadByCourseIdAndTitle(getCourseId(), strType);
      }
      catch (KeyNotFoundException knfe)
      {
        // create a new one as it isn't found
        category = new OutcomeDefinitionCategory(strType);
        category.setUserDefined(true);
        category.setCourseId(getCourseId());
        OutcomeDefinitionCategoryDbPersister odcPersister = OutcomeDefinitionCategoryDbPersister.Default.getInstance();
        odcPersister.persist(category);
      }
      _outcomeDefinition.setCategoryId(category.getId());
    }
    catch (ValidationException ve)
    {
      LogServiceFactory.getInstance().logWarning("Validation failed for the Line item value passed in : " + strType, ve);
    }
    catch (KeyNotFoundException knfe)
    {
      LogServiceFactory.getInstance().logWarning("The Line item value passed is not found : " + strType, knfe);
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logWarning("Unable to persist the Line item value passed in : " + strType, pe);
    }
  }

  /**
   * @return boolean
   *      Returns 'true' if the line item is available to the student;
   *      otherwise, returns 'false' if they cannot see it.
   */
  @Override
  public boolean getIsAvailable()
  {
    return _outcomeDefinition.isVisible();
  }

  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _outcomeDefinition.setVisible(bIsAvailable);
  }

  public int getColumnOrder()
  {
    return _outcomeDefinition.getPosition();
  }

  public void setColumnOrder(int iColumnOrder)
  {
    _outcomeDefinition.setPosition(iColumnOrder);
  }


   /**
   * Returns the number of points possible for the given line item. If it is
   * not set, this will default to '0'
   *
   * @return float
   */
  @Deprecated
  public float getPointsPossible()
  {
    BigDecimal bd = getBigDecimalPointsPossible();

    return (bd != null) ? bd.floatValue() : 0.0f;
  }

  /**
   * Returns the number of points possible for the given line item.
   *
   * @return BigDecimal Returns the value or null, if it is not set.
   */
  public BigDecimal getBigDecimalPointsPossible()
  {
    return (_outcomeDefinition.getPossibleBigDecimal());
  }

  /**
   * Sets the number of points possible for the given line item.
   *
   * @deprecated PointsPossible may lose significant number of digits,
   *     consider using {@link #setPointsPossible(BigDecimal)} instead
   *
   * @param fPointsPossible
   *      The number of points possible for the line item
   */
  @Deprecated
  public void setPointsPossible(float fPointsPossible)
  {
    // BigDecimal.valueOf(float) widens the float to double and uses its decimal string. For
    // example, 0.1f becomes 0.10000000149011612, not 0.1.
    setPointsPossible(BigDecimal.valueOf(fPointsPossible));
  }

  /**
   * Sets the number of points possible for the given line item.
   *
   * @param pointsPossibleBD The number of points possible for the line item
   *
   */
  public void setPointsPossible(BigDecimal pointsPossibleBD)
  {
    _outcomeDefinition.setPossible(pointsPossibleBD);
  }

 /**
   * Returns the weight for the given line item. If it is
   * not set, this will default to '0'
   *
   * @return float
   */
  @Deprecated
  public float getWeight()
  {
    BigDecimal bd = getWeightBD();

    return (bd != null) ? bd.floatValue() : 0.0f;
  }

  /**
   * Returns the weight for the given line item. If it is
   * not set, this will default to 'null'
   *
   * @return BigDecimal The weight for the line item
   */
  public BigDecimal getWeightBD()
  {
    return _outcomeDefinition.getWeightBigDecimal();
  }

  /**
   * Sets the weight for the given line item.
   *
   * @deprecated Weight may lose significant number of digits,
   *     consider using {@link #setWeightBD(BigDecimal)} instead
   *
   * @param weight The weight for the line item
   */
  @Deprecated
  public void setWeight(float weight)
  {
    // Same float widening as setPointsPossible(float), for example 0.1f becomes
    // 0.10000000149011612.
    _outcomeDefinition.setWeight(BigDecimal.valueOf(weight));
  }

  /**
   * Sets the weight for the given line item.
   *
   * @param weightBD The weight for the line item
   */
  public void setWeightBD(BigDecimal weightBD)
  {
    _outcomeDefinition.setWeight(weightBD);
  }
  /**
   * Returns the URL to be used to create an attempt of this assessment line item
   * type.
   *
   * @return Returns the entry point URL of the attempt handler.
   */
  public String getAttemptHandlerUrl()
  {
    return (_outcomeDefinition.getHandlerUrl());
  }

  /**
   * @param attemptHandlerUrl Path to the entry point of any content that allows students to take the
   *  type of item this line item represents.
   * @see #getAttemptHandlerUrl()
   */
  public void setAttemptHandlerUrl(String attemptHandlerUrl)
  {
    _outcomeDefinition.setHandlerUrl(attemptHandlerUrl);
  }

  /**
   * Returns the URL to be used to analyze the results of the assessment line item
   * type.
   *
   * @return Returns the entry point URL of the analysis handler.
   */
  public String getAnalysisHandlerUrl()
  {
    return (_outcomeDefinition.getAnalysisUrl());
  }

  /**
   * @param analysisHandlerUrl Path to the entry point for content that helps to analyze the results of
   *  the assessment item.
   * @see #getAnalysisHandlerUrl()
   */
  public void setAnalysisHandlerUrl(String analysisHandlerUrl)
  {
    _outcomeDefinition.setAnalysisUrl(analysisHandlerUrl);
  }



  /**
   * Returns the date that the line item was originally added
   *
   * @return Calendar
   */
  public Calendar getDateAdded()
  {
    return (_outcomeDefinition.getDateAdded());
  }

  /**
   * Sets the date the line item has been added using the
   * current date/time
   */
  public void setDateAdded()
  {
    _outcomeDefinition.setDateAdded(Calendar.getInstance());
  }

  /**
   * Sets the date the line item was added
   *
   * @param cDateAdded A calendar representing the date-time this item was added
   */
  public void setDateAdded(Calendar cDateAdded)
  {
    _outcomeDefinition.setDateAdded(cDateAdded);
  }

  /**
   * Returns the date that the line item was last changed
   *
   * @return Calendar
   */
  public Calendar getDateChanged()
  {
    return (_outcomeDefinition.getDateModified());
  }

  /**
   * Sets the date the line item has been changed using the
   * current date/time
   */
  public void setDateChanged()
  {
    _outcomeDefinition.setDateModified(Calendar.getInstance());
  }

  /**
   * Sets the date the line item was changed
   *
   * @param cDateChanged A calendar representing the date-time this item was changed
   */
  public void setDateChanged(Calendar cDateChanged)
  {
    _outcomeDefinition.setDateModified(cDateChanged);
  }

  /**
   * Method to allow access from an existing bb list of item scores.
   *
   * @return {@link BbList}<{@link Score}>
   */
  public BbList<Score> getScores()
  {
    BbList<Score> list = new BbList<Score>();
    Outcome[] outcomeList = _outcomeDefinition.getOutcomes();
    for(Outcome element : outcomeList)
    {
      list.add(new Score(element));
    }

    return (list);
  }

  /**
   * Method to set the list of scores in the line item.
   * An IllegalArgumentException will be thrown if a null list of scores is passed in.
   *
   * @param scores
   *            {@link java.util.List<Score>}
   */
  public void setScores(List<Score> scores)
  {
    if(scores == null)
    {
      throw new IllegalArgumentException("null not allowed for input scores list");
    }

    // Null entries are skipped. Every kept score is stamped with this line item's ID, and the
    // definition's outcomes are replaced by the kept ones, so an empty list clears all outcomes.
    Score score;
    List<Outcome> outcomeList = new ArrayList<Outcome>();
    for(int x = 0; x < scores.size(); x++)
    {
      score = scores.get(x);
      if(score != null)
      {
        score.setLineitemId(getId());
        outcomeList.add(score.getOutcome());
      }

    }

    this._outcomeDefinition.setOutcomes(outcomeList);
  }

  /**
   * @return DataType Object representing this type of persistent data
   */
  @Override
  public DataType getDataType()
  {
    return LINEITEM_DATA_TYPE;
  }

  /**
   * Returns the inherited string representation.
   *
   * @return A String representation of this object
   */
  @Override
  public String toString()
  {
    return (super.toString());
  }

  /**
   * Validate the line item and provide errors where needed
   *
   * @throws ValidationException
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");

    if (!getCourseId().isSet())
    {
      ve.addWarning(new ValidationWarning(bundle
          .getString("Outcome.Score.validationWarning"), bundle
          .getString("lineItem.course.validation")));
    }
    if (getName() == null)
    {
      ve.addWarning(new ValidationWarning(bundle
          .getString("Outcome.Score.validationWarning"), bundle
          .getString("lineItem.name.validation")));
    }
    if (getType() == null)
    {
      ve.addWarning(new ValidationWarning(bundle
          .getString("Outcome.Score.validationWarning"), bundle
          .getString("lineItem.type.validation")));
    }

    if (ve.getWarnings().size() > 0)
      throw ve;
  }

  /**
   * A type-safe constant class. Instances are compared by identity, and the private constructor
   * allows only these three values.
   */
  public static final class AssessmentLocation
  {

    /**
     * Enum-styled instance object variables to define the location of the ID
     */
    private AssessmentLocation() {/* do nothing */}

    /**
     * Enum-styled instance object variable to define that an ID is external to the Learning System
     */
    public final static AssessmentLocation EXTERNAL = new AssessmentLocation();
    /**
     * Enum-styled instance object variable to define that an ID is internal to the Learning System
     */
    public final static AssessmentLocation INTERNAL = new AssessmentLocation();
    /**
     * Enum-styled instance object variable to define that an ID location has not been set yet
     */
    public final static AssessmentLocation UNSET = new AssessmentLocation();
  }
}
