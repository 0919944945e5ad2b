/*
 * Plain bean for one deployment record, with a field for each stored value and a getter and setter
 * pair that DeploymentMappingFactory's maps address by property name. Renaming an accessor
 * therefore changes what the maps find. The class holds no logic: setters store what they are
 * given without checks. Keeping flags, dates and status consistent with each other is up to the
 * callers.
 */
package blackboard.platform.deployment;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;

import java.util.Calendar;

/**
 * A deployment of an instrument (such as a survey) to a set of recipients. Its columns are mapped
 * by DeploymentMappingFactory, whose maps read and write these bean properties by name; the report
 * bundle associations refer to it by id.
 */
public class Deployment extends AbstractIdentifiable
{
  /**
   * One shared DataType returned by getDataType, so every Deployment reports the same type to the
   * persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType( Deployment.class );

  /**
   * Where a deployment stands: created (possibly scheduled), deployed to its recipients, complete.
   * Stored as CR, DP and CO.
   */
  @EnumValueMapping( values = { "CR", "DP", "CO" } )
  public enum Status
  {
    // The mapping's values list names CR, DP and CO in the same order as these constants; keep
    // both lists aligned when adding a status.
    Created, Deployed, Complete
  }

  /**
   * The feedback and announcement bodies are FormattedText, while subjects and link messages are
   * plain strings.
   */
  private FormattedText _alreadySubmittedFeedback;
  private Id _contextId;
  private Id _parentDeploymentId;
  /**
   * Nothing in this class ties the course announcement texts to _isCourseAnnouncement; they may be
   * set while that flag is false.
   */
  private String _courseAnnouncementSubject;
  private FormattedText _courseAnnouncement;
  private String _courseAnnInstLinkMessage;
  /**
   * The same holds for the system announcement texts and _isSystemAnnouncement.
   */
  private String _systemAnnouncementSubject;
  private FormattedText _systemAnnouncement;
  private String _systemAnnInstLinkMessage;
  private String _deploymentCollectionKey;
  private String _emailMessage;
  private String _emailSubject;
  private String _emailFrom;
  private String _emailInstLinkMessage;
  /**
   * Every date is a mutable Calendar reference stored as given, so changing that Calendar after
   * calling a setter also changes this bean.
   */
  private Calendar _endDate;
  private String _instrumentType;
  /**
   * The booleans are primitives: they default to false and can never be null, unlike _status.
   */
  private boolean _isAnonymous;
  private boolean _isCourseAnnouncement;
  private boolean _isEmailDeployment;
  private boolean _generateContextList;
  private boolean _isPermanentSystemAnnouncement;
  private boolean _isPermanentCourseAnnouncement;
  private boolean _isSystemAnnouncement;
  private String _name;
  private String _description;
  private FormattedText _notAvailableFeedback;
  private FormattedText _submittedFeedback;
  private Calendar _startDate;
  private Calendar _scheduledStartDate;
  private Calendar _scheduledEndDate;
  /**
   * Stays null until setStatus is called; no default of Created is applied here.
   */
  private Status _status;
  /**
   * The three target flags are independent, so nothing here stops several of them, or none, from
   * being true.
   */
  private boolean _courseDeployment;
  private boolean _orgDeployment;
  private boolean _userDeployment;
  private boolean _forUnavailableCourses;
  private boolean _reportDistributionEnabled;
  private Calendar _reportDistributionStartDate;
  private Calendar _reportDistributionEndDate;
  private Calendar _modifiedDate;
  /**
   * Both counts default to 0. A deployment loaded other than through the statistics view keeps 0,
   * which looks the same as having no responses or recipients.
   */
  private int _responseCount;
  private int _recipientCount;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @return message shown to a user who already submitted
   */
  public FormattedText getAlreadySubmittedFeedback()
  {
    return _alreadySubmittedFeedback;
  }

  public void setAlreadySubmittedFeedback( FormattedText value )
  {
    // Stored as given; a null clears the feedback.
    _alreadySubmittedFeedback = value;
  }

  /**
   * @return work context the deployment was made in
   */
  public Id getContextId()
  {
    return _contextId;
  }

  public void setContextId( Id value )
  {
    _contextId = value;
  }

  /**
   * @return deployment this one was copied from, or null
   */
  public Id getParentDeploymentId()
  {
    // A null here marks a deployment that was not copied from another.
    return _parentDeploymentId;
  }

  public void setParentDeploymentId( Id value )
  {
    _parentDeploymentId = value;
  }

  public String getCourseAnnouncementSubject()
  {
    return _courseAnnouncementSubject;
  }

  public void setCourseAnnouncementSubject( String value )
  {
    _courseAnnouncementSubject = value;
  }

  public FormattedText getCourseAnnouncement()
  {
    return _courseAnnouncement;
  }

  public void setCourseAnnouncement( FormattedText value )
  {
    _courseAnnouncement = value;
  }

  public String getCourseAnnInstLinkMessage()
  {
    return _courseAnnInstLinkMessage;
  }

  public void setCourseAnnInstLinkMessage( String value )
  {
    _courseAnnInstLinkMessage = value;
  }

  public String getSystemAnnouncementSubject()
  {
    return _systemAnnouncementSubject;
  }

  public void setSystemAnnouncementSubject( String value )
  {
    _systemAnnouncementSubject = value;
  }

  public FormattedText getSystemAnnouncement()
  {
    return _systemAnnouncement;
  }

  public void setSystemAnnouncement( FormattedText value )
  {
    _systemAnnouncement = value;
  }

  public String getSystemAnnInstLinkMessage()
  {
    return _systemAnnInstLinkMessage;
  }

  public void setSystemAnnInstLinkMessage( String value )
  {
    _systemAnnInstLinkMessage = value;
  }

  /**
   * @return key of the instrument collection (e.g. a survey's) deployed
   */
  public String getDeploymentCollectionKey()
  {
    // The loader's searches and statistics queries select deployments by this key, so changing it
    // moves the deployment to another collection.
    return _deploymentCollectionKey;
  }

  public void setDeploymentCollectionKey( String value )
  {
    _deploymentCollectionKey = value;
  }

  public String getEmailMessage()
  {
    return _emailMessage;
  }

  public void setEmailMessage( String value )
  {
    _emailMessage = value;
  }

  public String getEmailSubject()
  {
    return _emailSubject;
  }

  public void setEmailSubject( String value )
  {
    _emailSubject = value;
  }

  public String getEmailFrom()
  {
    return _emailFrom;
  }

  public void setEmailFrom( String value )
  {
    _emailFrom = value;
  }

  public String getEmailInstLinkMessage()
  {
    return _emailInstLinkMessage;
  }

  public void setEmailInstLinkMessage( String value )
  {
    _emailInstLinkMessage = value;
  }

  /**
   * @return when the deployment ended, or null
   */
  public Calendar getEndDate()
  {
    // The actual end is kept apart from _scheduledEndDate; setting one never changes the other.
    return _endDate;
  }

  public void setEndDate( Calendar value )
  {
    _endDate = value;
  }

  /**
   * @return type of the deployed instrument
   */
  public String getInstrumentType()
  {
    return _instrumentType;
  }

  public void setInstrumentType( String value )
  {
    _instrumentType = value;
  }

  public boolean getIsAnonymous()
  {
    // The getIs name fixes the property name the maps use, so keep this form rather than
    // isAnonymous.
    return _isAnonymous;
  }

  public void setIsAnonymous( boolean value )
  {
    _isAnonymous = value;
  }

  public boolean getIsCourseAnnouncement()
  {
    return _isCourseAnnouncement;
  }

  public void setIsCourseAnnouncement( boolean value )
  {
    _isCourseAnnouncement = value;
  }

  public boolean getIsEmailDeployment()
  {
    return _isEmailDeployment;
  }

  public void setIsEmailDeployment( boolean value )
  {
    _isEmailDeployment = value;
  }

  public boolean getGenerateContextList()
  {
    return _generateContextList;
  }

  public void setGenerateContextList( boolean value )
  {
    _generateContextList = value;
  }

  public boolean getIsPermanentSystemAnnouncement()
  {
    return _isPermanentSystemAnnouncement;
  }

  public void setIsPermanentSystemAnnouncement( boolean value )
  {
    _isPermanentSystemAnnouncement = value;
  }

  public boolean getIsPermanentCourseAnnouncement()
  {
    return _isPermanentCourseAnnouncement;
  }

  public void setIsPermanentCourseAnnouncement( boolean value )
  {
    _isPermanentCourseAnnouncement = value;
  }

  public boolean getIsSystemAnnouncement()
  {
    return _isSystemAnnouncement;
  }

  public void setIsSystemAnnouncement( boolean value )
  {
    _isSystemAnnouncement = value;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String value )
  {
    _name = value;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String value )
  {
    _description = value;
  }

  public FormattedText getNotAvailableFeedback()
  {
    return _notAvailableFeedback;
  }

  public void setNotAvailableFeedback( FormattedText value )
  {
    _notAvailableFeedback = value;
  }

  public FormattedText getSubmittedFeedback()
  {
    return _submittedFeedback;
  }

  public void setSubmittedFeedback( FormattedText value )
  {
    _submittedFeedback = value;
  }

  /**
   * @return when the deployment started, or null
   */
  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar value )
  {
    _startDate = value;
  }

  /**
   * @return when the deployment is to start by itself, or null
   */
  public Calendar getScheduledStartDate()
  {
    // The loader's scheduled-start query reads this together with status Created; setting it alone
    // starts nothing.
    return _scheduledStartDate;
  }

  public void setScheduledStartDate( Calendar value )
  {
    _scheduledStartDate = value;
  }

  /**
   * @return when the deployment is to stop by itself, or null
   */
  public Calendar getScheduledEndDate()
  {
    return _scheduledEndDate;
  }

  public void setScheduledEndDate( Calendar value )
  {
    _scheduledEndDate = value;
  }

  public Status getStatus()
  {
    // May return null for a bean whose status was never set.
    return _status;
  }

  public void setStatus( Status value )
  {
    _status = value;
  }

  /**
   * @return true when deployed to courses
   */
  public boolean getCourseDeployment()
  {
    // Read alongside getOrgDeployment and getUserDeployment; none of them excludes the others.
    return _courseDeployment;
  }

  public void setCourseDeployment( boolean value )
  {
    _courseDeployment = value;
  }

  /**
   * @return true when deployed to organizations
   */
  public boolean getOrgDeployment()
  {
    return _orgDeployment;
  }

  public void setOrgDeployment( boolean value )
  {
    _orgDeployment = value;
  }

  /**
   * @return true when deployed to users
   */
  public boolean getUserDeployment()
  {
    return _userDeployment;
  }

  public void setUserDeployment( boolean value )
  {
    _userDeployment = value;
  }

  /**
   * @return true when unavailable courses and organizations are included
   */
  public boolean getForUnavailableCourses()
  {
    // Defaults to false, so unavailable courses and organizations are left out unless this is set.
    return _forUnavailableCourses;
  }

  public void setForUnavailableCourses( boolean value )
  {
    _forUnavailableCourses = value;
  }

  public boolean getReportDistributionEnabled()
  {
    return _reportDistributionEnabled;
  }

  public void setReportDistributionEnabled( boolean value )
  {
    // The distribution start and end dates below are stored whether or not this flag is true.
    _reportDistributionEnabled = value;
  }

  public Calendar getReportDistributionStartDate()
  {
    return _reportDistributionStartDate;
  }

  public void setReportDistributionStartDate( Calendar value )
  {
    _reportDistributionStartDate = value;
  }

  public Calendar getReportDistributionEndDate()
  {
    return _reportDistributionEndDate;
  }

  public void setReportDistributionEndDate( Calendar value )
  {
    _reportDistributionEndDate = value;
  }

  public Calendar getModifiedDate()
  {
    // No setter in this class updates this date, so whoever saves the bean must set it.
    return _modifiedDate;
  }

  public void setModifiedDate( Calendar value )
  {
    _modifiedDate = value;
  }

  /**
   * @return number of responses (loaded from the statistics view only)
   */
  public int getResponseCount()
  {
    return _responseCount;
  }

  public void setResponseCount( int value )
  {
    // A plain assignment with no range check, so a negative value is stored as given.
    _responseCount = value;
  }

  /**
   * @return number of recipients (loaded from the statistics view only)
   */
  public int getRecipientCount()
  {
    return _recipientCount;
  }

  public void setRecipientCount( int value )
  {
    // Changing this count only alters this object; as with the response count, it is not derived
    // from the recipients here.
    _recipientCount = value;
  }

}
