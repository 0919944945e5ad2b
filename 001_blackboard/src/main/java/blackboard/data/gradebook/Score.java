package blackboard.data.gradebook;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.PlatformUtil;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * A score is a view over one Outcome. Attempt data such as the grade, dates and attempt ID lives
 * on the attempt chosen by the outcome's aggregation model.
 */
@PublicAPI
public class Score extends BbObject
{

  private static final long serialVersionUID = -4640592593584002157L;

  public static final DataType SCORE_DATA_TYPE = new DataType(Score.class);

  private Outcome _outcome = null;
  private AttemptLocation _attemptLocation = AttemptLocation.UNSET;

  private static final BundleManager _bundleManager = BundleManagerFactory
      .getInstance();



  /**
   * Creates an empty score object
   */
  public Score()
  {
    _outcome = new Outcome();
  }

  /**
   * Creates a score object with the outcome
   * @param outcome
   */
  public Score(Outcome outcome)
  {
    _outcome = outcome;
  }

  /**
   * Reports the wrapped outcome's ID, so it is unset until that outcome is persisted.
   */
  @Override
  public Id getId()
  {
    return _outcome.getId();
  }


  public Outcome getOutcome()
  {
    return _outcome;
  }
  public Id getCourseMembershipId()
  {
    return _outcome.getCourseMembershipId();
  }

  public void setCourseMembershipId(Id id)
  {
    _outcome.setCourseMembershipId(id);
  }

  public Id getLineitemId()
  {
    return _outcome.getOutcomeDefinitionId();
  }

  public void setLineitemId(Id id)
  {
    _outcome.setOutcomeDefinitionId(id);
  }


  /**
   * @return String an identification value of an attempt, i.e. 1231231
   *       If the AttemptLocation is not one of AttemptLocation.EXTERNAL
   *       or AttemptLocation.INTERNAL, this method returns null.
   */
  public Object getAttemptId()
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();
    if(null == attempt)
    {
      return null;
    }
    else
    {
      /* Return the string version of the related asset ID */
      AttemptLocation location = getAttemptLocation();
      if (location == AttemptLocation.EXTERNAL)
      {
        return attempt.getLinkRefId();
      }
      else if (location == AttemptLocation.INTERNAL)
      {
        return (attempt.getResultObjectId().toExternalString());
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Sets the related identification value for an attempt.
   *
   * @param id An object identifying the attempt - an Id or a String
   * @param location The location type for the given object identified - INTERNAL or EXTERNAL
   */
  public void setAttemptId(Object id, AttemptLocation location)
  {
    // The location and the runtime type of the ID must agree, as in Lineitem.setAssessmentId(). A
    // rejected call clears the IDs on the attempt, creating one if none exists, and then throws.
    if (location == AttemptLocation.EXTERNAL && id instanceof String)
      setExternalAttemptId((String) id);
    else if (location == AttemptLocation.INTERNAL && id instanceof Id)
      setInternalAttemptId((Id) id);
    else
    {
      clearAttemptId();
      throw new IllegalArgumentException("The ID passed in does not conform to"
          + " the standard required for the attempt location supplied.");
    }

  }

  /**
   * This method is used to set an internal type ID which corresponds to an
   * id of an actual item. This id is not to be confused with the id of
   * the Score object.
   *
   * @param id An Id type that corresponds to the actual item that the lineitem related to this score represents.
   * This Id type normally corresponds to a content or other internal learning items ID.
   */
  protected void setInternalAttemptId(Id id)
  {
    // When no attempt exists, a COMPLETED attempt is created and added, so that the ID has
    // somewhere to live. The outcome ID is copied at this point, so it stays unset if the outcome
    // has no ID yet.
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();
    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }
    attempt.setResultObjectId(id);
    attempt.setLinkRefId(null);
    setAttemptLocation(AttemptLocation.INTERNAL);
  }

  /**
   * Method to set a string id to the value that relates a score to some item
   * outside of the Learning System. Will set {@link #setAttemptLocation(blackboard.data.gradebook.Score.AttemptLocation)}
   * using {@link AttemptLocation#EXTERNAL}
   *
   * @param id The external String based identifier from an external system
   */
  protected void setExternalAttemptId(String id)
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();
    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }
    attempt.setResultObjectId(null);
    attempt.setLinkRefId(id);
    setAttemptLocation(AttemptLocation.EXTERNAL);
  }

  /**
   * Method to set the attempt Id to {@link AttemptLocation#UNSET}.
   */
  protected void clearAttemptId()
  {
    // Even clearing will create and add an empty COMPLETED attempt when none exists.
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();
    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }
    attempt.setResultObjectId(null);
    attempt.setLinkRefId(null);
    setAttemptLocation(AttemptLocation.UNSET);
  }

  /**
   * @return AttemptLocation a public API object of type {@link blackboard.data.gradebook.Score.AttemptLocation}
   *        that tells which class contains the actual Attempts identification; INTERNAL or EXTERNAL.
   */
  public AttemptLocation getAttemptLocation()
  {
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();
    if(null == attempt)
    {
      setAttemptLocation(AttemptLocation.UNSET);
    }
    else
    {
      // If the attempt has neither ID, the previously stored location is kept rather than being
      // reset to UNSET.
      if(null != attempt.getResultObjectId())
      {
        setAttemptLocation(AttemptLocation.INTERNAL);
      }
      else if(null != attempt.getLinkRefId())
      {
        setAttemptLocation(AttemptLocation.EXTERNAL);
      }
    }

    return _attemptLocation;
  }

  /**
   * @param attemptLocation a public API object of type {@link blackboard.data.gradebook.Score.AttemptLocation}
   *                that tells which class contains the actual Attempts identification; INTERNAL or EXTERNAL.
   */
  protected void setAttemptLocation(
      Score.AttemptLocation attemptLocation)
  {
    _attemptLocation = attemptLocation;
  }

  /**
   * @return String
   */
  public String getGrade()
  {
    return (_outcome.getGrade());
  }

  /**
   * @param strGrade
   */
  public void setGrade(String strGrade)
  {
    // Stores the grade text as given. The numeric score becomes its BigDecimal value, for example
    // "87.5" gives 87.5, while non-numeric text such as "A" gives 0. A null grade throws
    // NullPointerException, because only NumberFormatException is caught.
    Attempt attempt = _outcome.getAttemptBasedOnAggregationModel();
    if(null == attempt)
    {
      attempt = new Attempt();
      attempt.setOutcomeId(_outcome.getId());
      attempt.setStatus(IAttempt.Status.COMPLETED);
      _outcome.addAttempt(attempt);
    }
    attempt.setGrade(strGrade);

    try
    {
      BigDecimal scoreBD = new BigDecimal(strGrade);
      attempt.setScore(scoreBD);
    }
    catch (java.lang.NumberFormatException nfe)
    {
      attempt.setScore(BigDecimal.ZERO);
    }
  }

  /**
   * @return Calendar the date-time that the grade was added
   */
  public Calendar getDateAdded()
  {
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      return lastAttempt.getDateCreated();
    }
    else
    {
      return null;
    }

  }

  /**
   * Sets the date-time that the grade was added using
   * the current date-time
   */
  public void setDateAdded()
  {
    setDateAdded(Calendar.getInstance());
  }

  /**
   * Set the date-time that the grade was added using
   * the cDateAdded param
   *
   * @param cDateAdded The date-time to use
   */
  public void setDateAdded(Calendar cDateAdded)
  {
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      lastAttempt.setDateCreated(cDateAdded);
    }
  }

  /**
   * @return Calendar the date-time that the grade was last modified
   */
  public Calendar getDateChanged()
  {
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      return lastAttempt.getDateModified();
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the date-time that the grade was last modified using
   * the current date-time
   */
  public void setDateChanged()
  {
    setDateChanged(Calendar.getInstance());
  }

  /**
   * Set the date-time that the grade was modified using
   * the cDateChanged param
   *
   * @param cDateChanged The date-time to use
   */
  public void setDateChanged(Calendar cDateChanged)
  {
    Attempt lastAttempt = _outcome.getAttemptBasedOnAggregationModel();
    if(lastAttempt != null)
    {
      lastAttempt.setDateModified(cDateChanged);
    }
  }

  /**
   * @return DataType Object representing this type of persistent data
   */
  @Override
  public DataType getDataType()
  {
    return (SCORE_DATA_TYPE);
  }

  /**
   * Override the inherited toString() method to give the methods meaningful
   * text output
   *
   * @return A String representation of this object
   */
  @Override
  public String toString()
  {
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    String cmemberLabel = bundle.getString("Outcome.Score.courseMembership");
    String itemLabel = bundle.getString("Outcome.Score.lineItem");
    String attemptLabel = bundle.getString("Outcome.Score.attempt");
    String gradeLabel = bundle.getString("Outcome.Grade");

    StringBuilder strMessage = new StringBuilder(super.toString());
    String strLineSep = PlatformUtil.EOL();

    strMessage.append(cmemberLabel).append(": ").append(
        getCourseMembershipId()).append(strLineSep);
    strMessage.append(itemLabel).append(": ").append(getLineitemId()).append(
        strLineSep);
    strMessage.append(attemptLabel).append(": ").append(getAttemptId())
        .append(strLineSep);
    strMessage.append(gradeLabel).append(": ").append(getGrade()).append(
        strLineSep);

    return strMessage.toString();
  }

  /**
   * Validate the score entry and provide errors when needed
   *
   * @throws ValidationException
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");

    if (!getCourseMembershipId().isSet())
    {
      ve.addWarning(new ValidationWarning(bundle
          .getString("Outcome.Score.validationWarning"), bundle
          .getString("Outcome.Score.cMember.validation")));
    }
    if (!getLineitemId().isSet())
    {
      ve.addWarning(new ValidationWarning(bundle
          .getString("Outcome.Score.validationWarning"), bundle
          .getString("Outcome.Score.lineItem.validation")));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

  /**
   * Enum-style class to determine if the attempt identification value is external or internal
   *
   */
  public static final class AttemptLocation
  {
    private AttemptLocation() {/* Do Nothing */}

    /** Enum value representing that the attempt id is external to the Learning System */
    public final static AttemptLocation EXTERNAL = new AttemptLocation();
    /** Enum value representing that the attempt id is internal to the Learning System */
    public final static AttemptLocation INTERNAL = new AttemptLocation();
    /** Enum value representing that the attempt id location is not yet known */
    public final static AttemptLocation UNSET = new AttemptLocation();
  }
}
