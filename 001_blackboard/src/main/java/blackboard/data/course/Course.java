package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.UniversallyIdentifiable;
import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.registry.Registry;
import blackboard.data.role.RoleUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.UUIDPersister;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManagerFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The Course class represents a course or organization.
 */

@PublicAPI
public class Course extends BbObject implements Available, UniversallyIdentifiable
{
  private static final long serialVersionUID = -5265995288343913659L;
  /**
   * Data type for this class.
   */
  public static final DataType DATA_TYPE = new DataType(Course.class);

  /**
   * Persister for UUIDs corresponding to Course.
   */
  public static final UUIDPersister<Course> UUID_PERSISTER = new UUIDPersister<Course>("course_main", "pk1", "uuid");

  private transient Boolean _isChildCourseFlag;
  
  private transient Id _parentId;
  
  private transient Boolean _isParentCourseFlag;
  /**
   * Default constructor
   */
  public Course()
  {
    _bbAttributes.setId("ButtonStyleId", Id.UNSET_ID);
    _bbAttributes.setId("CartridgeId", Id.UNSET_ID);
    _bbAttributes.setId("ClassificationId", Id.UNSET_ID);
    _bbAttributes.setId("CourseThemeId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("CourseId", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsLocaleEnforced", false);
    _bbAttributes.setString("Locale", null);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setString("BatchUid", null);
    _bbAttributes.setBbEnum("EnrollmentType", null);
    _bbAttributes.setBbEnum("DurationType", null);
    _bbAttributes.setBbEnum("PaceType", Pace.DEFAULT);
    _bbAttributes.setBbEnum("ServiceLevelType", ServiceLevel.DEFAULT);
    _bbAttributes.setLong("AbsoluteLimit", 0L);
    _bbAttributes.setLong("SoftLimit", 0L);
    _bbAttributes.setLong("UploadLimit", 0L);
    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setCalendar("EnrollmentStartDate", null);
    _bbAttributes.setCalendar("EnrollmentEndDate", null);
    _bbAttributes.setInteger("NumDaysOfUse", null);
    _bbAttributes.setFloat("Fee", 0.00f);
    _bbAttributes.setString("EnrollmentAccessCode", null);
    _bbAttributes.setObject("BannerImageFile", BbFile.UNSET_FILE);
    _bbAttributes.setString("BannerAltText", null);
    _bbAttributes.setString("InstitutionName", null);
    // When Ultra is enabled, the nav style is set to TEXT and the course starts unavailable.
    // Otherwise availability is left unset, which reads as false.
    _bbAttributes.setBbEnum("NavStyle", UltraUiManager.Factory.getInstance().isUltraUiEnabled() ? NavStyle.TEXT : NavStyle.DEFAULT);
    _bbAttributes.setString("NavColorFg", null);
    _bbAttributes.setString("NavColorBg", null);
    _bbAttributes.setBoolean("IsNavCollapsible", true);
    _bbAttributes.setBoolean("AllowGuests", null);
    _bbAttributes.setBoolean("ShowInCatalog", true);
    _bbAttributes.setBoolean("IsLockedOut", false);
    _bbAttributes.setBoolean("HasDescriptionPage", false);
    _bbAttributes.setBoolean("IsAvailable", (UltraUiManager.Factory.getInstance().isUltraUiEnabled() ? Boolean.FALSE : null));
    _bbAttributes.setBoolean("AllowObservers", null);
    _bbAttributes.setBbEnum("DefaultContentView", ContentView.DEFAULT);
    _bbAttributes.setBbObject("ButtonStyle");
    _bbAttributes.setBbObject("Cartridge");
    _bbAttributes.setBbObject("Classification");
    _bbAttributes.setObject("Registry");
    _bbAttributes.setObject("Instructors", new ArrayList());
    _bbAttributes.setLong("AsmtUpgradeVersion", 3L);
    // Starts with assessment upgrade version 3 and flags 1 for new objects.
    _bbAttributes.setLong("AsmtUpgradeFlags", 1);
    _bbAttributes.setBoolean("HonorTermAvailablity", false);
    _bbAttributes.setId("ImportTaskId", Id.UNSET_ID);
    _bbAttributes.setId("ConvertTaskId", Id.UNSET_ID);
    _bbAttributes.setId("UltraConversionReportId", Id.UNSET_ID);
    _bbAttributes.setString("Uuid", null);
    _bbAttributes.setString("CopyFromUuid", null);
    _bbAttributes.setBbEnum("CourseViewOption", null);
    _bbAttributes.setBbEnum("UltraStatus", null);
    _bbAttributes.setBoolean("IsClosed", false);
  }

  //-----------------------------Button Style-----------------------------//

  /**
   * Gets the ID of the associated ButtonStyle object.
   *
   * @return The Id of the ButtonStyle object that this target uses.
   * @see blackboard.data.course.ButtonStyle
   */
  public Id getButtonStyleId()
  {
    return(_bbAttributes.getSafeId("ButtonStyleId"));
  }

  /**
   * Sets the ID of the associated ButtonStyle object.
   *
   * @param i The new ID of the ButtonStyle object.
   *
   * @see blackboard.data.course.ButtonStyle
   */
  public void setButtonStyleId(Id i)
  {
    _bbAttributes.setId("ButtonStyleId", i);
  }

  //-----------------------------Course Theme-----------------------------//

  /**
   * Gets the ID of the associated CourseTheme object.
   *
   * @return The Id of the CourseTheme object that this target uses.
   * @see blackboard.data.course.CourseTheme
   */
  public Id getCourseThemeId()
  {
    return(_bbAttributes.getSafeId("CourseThemeId"));
  }

  /**
   * Sets the ID of the associated CourseTheme object.
   *
   * @param i The new ID of the CourseTheme object.
   *
   * @see blackboard.data.course.CourseTheme
   */
  public void setCourseThemeId(Id i)
  {
    _bbAttributes.setId("CourseThemeId", i);
  }

  //-----------------------------Cartridge-----------------------------//

  /**
   * Gets the ID of the Cartridge object assigned to this target.
   *
   * @return The Id of the associated Cartridge.
   *
   * @see blackboard.data.course.Cartridge
   */
  public Id getCartridgeId()
  {
    return(_bbAttributes.getSafeId("CartridgeId"));
  }

  /**
   * Sets the ID of the associated Cartridge object.
   *
   * @param i The new ID of the Cartridge object.
   *
   * @see blackboard.data.course.Cartridge
   */
  public void setCartridgeId(Id i)
  {
    _bbAttributes.setId("CartridgeId", i);
  }

  //-----------------------------Classification-----------------------------//

  /**
   * Gets the id of the associated Classification object.
   *
   * @return The id of the Classification object that this target uses.
   * @see blackboard.data.course.Classification
   */
  public Id getClassificationId()
  {
    return(_bbAttributes.getSafeId("ClassificationId"));
  }

  /**
   * Sets the id of the associated Classification object.
   *
   * @param i The new id of the Classification object.
   *
   * @see blackboard.data.course.Classification
   */
  public void setClassificationId(Id i)
  {
    _bbAttributes.setId("ClassificationId", i);
  }

  //-----------------------------Copy From Data-----------------------------//
  /**
   * Gets the data source id
   *
   * @return data source id
   */
  public Id getDataSourceId()
  {
    return(_bbAttributes.getSafeId("DataSourceId"));
  }

  /**
   * Sets the data source id
   *
   * @param i datasource id
   */
  public void setDataSourceId(Id i)
  {
    _bbAttributes.setId("DataSourceId", i);
  }

  /**
   * Gets the batch uid
   *
   * @return Uid
   */
  @Length(max = 256, message = "course.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return(_bbAttributes.getSafeString("BatchUid"));
  }

  /**
   * Sets the batch uid
   *
   * @param strBatchUid
   */
  public void setBatchUid(String strBatchUid)
  {
    _bbAttributes.setString("BatchUid", strBatchUid);
  }

  /**
   * Gets the enrollment type
   *
   * @return enrollment type
   */
  public Enrollment getEnrollmentType()
  {
    return((Enrollment)_bbAttributes.getBbEnum("EnrollmentType"));
  }

  /**
   * Sets the enrollment type.
   *
   * @param eEnrollmentType enrollment type
   */
  public void setEnrollmentType(Enrollment eEnrollmentType)
  {
    _bbAttributes.setBbEnum("EnrollmentType", eEnrollmentType);
  }

  /**
   * Gets a value indicating if the target is available or not
   *
   * @return true if the target is available
   * @see blackboard.data.Available
   */
  @Override
  public boolean getIsAvailable()
  {
    return(getIsAvailable(true));
  }

  /**
   * Gets a value indicating if the target is available or not.
   * Set checkTermAvailability to true to consider the term availability if this course
   * honors term availability rules
   *
   * @param checkTermAvailability include term availability check
   * @return true if the target is available
   * @see blackboard.data.Available
   */
  public boolean getIsAvailable(boolean checkTermAvailability)
  {
    Term term;
    // The term's availability replaces this course's own flag only when checking is requested, the
    // course honors term availability and a term is found. Otherwise the stored flag is used.
    if(checkTermAvailability && getHonorTermAvailability()
      && null != (term = _getAssociatedTerm()))
    {
      return(term.getIsAvailable());
    }
    else
    {
      // The constructor leaves IsAvailable null unless Ultra is enabled, so the safe getter is
      // what turns the unset value into a boolean.
      return(_bbAttributes.getSafeBoolean("IsAvailable"));
    }
  }

  /**
   * gets the term that this course is associated to, if any
   *
   * @return term
   */
  private Term _getAssociatedTerm()
  {
    // Performs a lookup on each call with no caching, so every term-aware getter may load the term
    // again.
    return  TermManagerFactory.getInstance().loadTermByCourseId(getId());
  }

  /**
   * Sets the value indicating if the target is available or not
   *
   * @param bIsAvailable is available or not
   * @see blackboard.data.Available
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  //-----------------------------Description Page Settings-----------------------------//
  /**
   * Gets a boolean indicating if this course should be displayed in the course catalog
   * or not.<br>
   *
   * @return indication if this course should be displayed in the course catalog
   */

  public boolean getShowInCatalog()
  {
    return(_bbAttributes.getSafeBoolean("ShowInCatalog"));
  }

  /**
   * Sets a Boolean indicating if this course should be displayed in the course catalog
   *
   * @param bShowInCatalog whether to display this course in the catalog
   */
  public void setShowInCatalog(boolean bShowInCatalog)
  {
    _bbAttributes.setBoolean("ShowInCatalog", bShowInCatalog);
  }

  public boolean getHasDescriptionPage()
  {
    return(_bbAttributes.getSafeBoolean("HasDescriptionPage"));
  }

  public void setHasDescriptionPage(boolean bHasDescriptionPage)
  {
    _bbAttributes.setBoolean("HasDescriptionPage", bHasDescriptionPage);
  }

  /**
   * Gets a value indicating the course duration type
   *
   * @return the duration type, taken from the associated term where the course uses it
   */
  public Duration getDurationType()
  {
    return getDurationType(true);
  }

  /**
   * Gets a value indicating the course duration type.
   * set checkTermsDuration to true to check if duration type honors duration set via term
   *
   * @param checkTermsDuration check if duration type honors duration set via term or not
   * @return the duration type
   */

  public Duration getDurationType(boolean checkTermsDuration)
  {
    return getDurationType(checkTermsDuration, false);
  }


  /**
   * Gets a value indicating the course duration type
   *
   * @return the duration type
   */
  private Duration getDurationType(boolean checkTermsDuration, boolean ignoreRowStatus)
  {
    //see if we're honoring rules of a term
    Duration durationType = (Duration)_bbAttributes.getBbEnum("DurationType");
    // A null stored type is read as the enum default, CONTINUOUS, before any term rules are
    // applied.
    if(null == durationType)
    {
      durationType = Duration.DEFAULT;
    }

    Term term = null;

    // The term is loaded only for USE_TERM, so any other stored duration type skips the term
    // lookup entirely.
    if(durationType.equals(Duration.USE_TERM))
    {
      term = _getAssociatedTerm();
    }
    
    // With checkTermsDuration the term's duration is used whenever a term exists. Without it, the
    // term's duration is used only when row status is not ignored and the term's row status is
    // non-zero. The date and days getters pass (false, true) so that USE_TERM comes back unchanged
    // and they can detect it.
    if((checkTermsDuration && null != term) || (!ignoreRowStatus && !checkTermsDuration && term != null && term.getRowStatus() != 0) )
    {
      if(term.getDuration().equals(Term.TermDuration.CONTINUOUS))
      {
        durationType = Duration.CONTINUOUS;
      }
      else if(term.getDuration().equals(Term.TermDuration.DATE_RANGE))
      {
        durationType = Duration.DATE_RANGE;
      }
      else if(term.getDuration().equals(Term.TermDuration.FIXED_NUM_DAYS))
      {
        durationType = Duration.FIXED_NUM_DAYS;
      }
      else
      {
        durationType = Duration.DEFAULT;
      }
    }
    else if(checkTermsDuration)
    {
      //if we're looking for duration based on term only, set the duration type to default
      if(durationType.equals(Duration.USE_TERM))
      {
        durationType = Duration.DEFAULT;
      }
    }

    return(durationType);
  }

  /**
   * Sets the value indicating the course duration type
   *
   * @param eDurationType
   */
  public void setDurationType(Duration eDurationType)
  {
    _bbAttributes.setBbEnum("DurationType", eDurationType);
  }

  /**
   * Get a boolean indicating if this course is locked out or not.
   *
   * @return a <CODE>boolean</CODE> indicating if this course is locked out or not.
   */
  public boolean getIsLockedOut()
  {
    return(_bbAttributes.getSafeBoolean("IsLockedOut"));
  }

  /**
   * Set a boolean indicating if this course is locked out or not.
   *
   * @param bIsLockedOut whether this course is locked out
   */
  public void setIsLockedOut(boolean bIsLockedOut)
  {
    _bbAttributes.setBoolean("IsLockedOut", bIsLockedOut);
  }

  /**
   * Gets the class pace
   *
   * @return pace type
   */
  public Pace getPaceType()
  {
    return (Pace)_bbAttributes.getBbEnum("PaceType");
  }

  /**
   * Sets the pace type
   *
   * @param ePaceType
   */
  public void setPaceType(Pace ePaceType)
  {
    _bbAttributes.setBbEnum("PaceType", ePaceType);
  }

  /**
   * Gets service level
   *
   * @return service level
   */
  public ServiceLevel getServiceLevelType()
  {
    ServiceLevel serviceLevel = (ServiceLevel)_bbAttributes.getBbEnum("ServiceLevelType");
    
    if(null == serviceLevel)
    {
      serviceLevel = ServiceLevel.DEFAULT;
    }
    
    return (serviceLevel);
  }

  /**
   * Sets the service level
   * @param eServiceLevelType
   */
  public void setServiceLevelType(ServiceLevel eServiceLevelType)
  {
    _bbAttributes.setBbEnum("ServiceLevelType", eServiceLevelType);
  }

  /**
   * Returns true if this Course/Organization is an organization (community).
   *
   *<p> Constants defined: COMMUNITY,TEST_DRIVE,REGISTERED,FULL,SYSTEM
   * @return true/false
   */
  public boolean isOrganization()
  {
    ServiceLevel serviceLevel = getServiceLevelType();
    // An unset service level reads as FULL, so only an explicit COMMUNITY makes the object an
    // organization.
    return (serviceLevel == ServiceLevel.COMMUNITY);
  }

  /**
   * Determines if guest access is enabled for this target.
   * 
   * @return is Guest access enabled (true) or not (false)
   */
  public boolean getAllowGuests()
  {
    return(_bbAttributes.getSafeBoolean("AllowGuests"));
  }

  /**
   * Enables or disables guest access for this target.
   *
   * @param bAllowGuests Boolean value used to enable/disable guest access.
   */
  public void setAllowGuests(boolean bAllowGuests)
  {
    _bbAttributes.setBoolean("AllowGuests", bAllowGuests);
  }

  /**
   * Gets the absolute size limit of the target.
   *
   * @return Absolute, maximum size of target
   */
  public long getAbsoluteLimit()
  {
    return(_bbAttributes.getSafeLong("AbsoluteLimit"));
  }

  /**
   * Sets the absolute, maximum allowed size of the target.
   *
   * @param lAbsoluteLimit the absolute limit
   */
  public void setAbsoluteLimit(long lAbsoluteLimit)
  {
    _bbAttributes.setLong("AbsoluteLimit", lAbsoluteLimit);
  }

  /**
   * Gets the soft size limit of the target.
   *
   * @return soft limit of the target
   */
  public long getSoftLimit()
  {
    return(_bbAttributes.getSafeLong("SoftLimit"));
  }

  /**
   * Sets the soft size limit of the target.
   *
   * @param lSoftLimit the soft limit
   */
  public void setSoftLimit(long lSoftLimit)
  {
    _bbAttributes.setLong("SoftLimit", lSoftLimit);
  }

  /**
   * Gets the upload size limit.
   *
   * @return upload limit
   */
  public long getUploadLimit()
  {
    // Uses getLong rather than a safe getter, unlike the other size limits.
    return(_bbAttributes.getLong("UploadLimit"));
  }

  /**
   * Sets the upload size limit.
   *
   * @param lUploadLimit maximum upload size
   */
  public void setUploadLimit(long lUploadLimit)
  {
    _bbAttributes.setLong("UploadLimit", lUploadLimit);
  }

  /**
   * Gets the courseId of the target represented by this object.  CourseId is
   * a text-based reference identifier, for example
   * CourseId="Fall-2009-ENG-1001"
   *
   * @return The CourseId of the current target.
   */
  @Length(max = 100, message = "course.validation.column.courseid.length")
  public String getCourseId()
  {
    return(_bbAttributes.getSafeString("CourseId"));
  }

  /**
   * Sets the courseId of the target represented by this object.
   *
   * @param strCourseId courseId.
   */
  public void setCourseId(String strCourseId)
  {
    _bbAttributes.setString("CourseId", strCourseId);
  }

  /**
   * Gets the title of the target represented by this object.
   *
   * @return title The title of the current target.
   */
  @Length(max = 333, message = "course.validation.column.title.length")
  public String getTitle()
  {
    return(_bbAttributes.getSafeString("Title"));
  }

  /**
   * Sets the title of the target represented by this object.
   *
   * @param strTitle The title of the current target.
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Gets the start date of the target represented by this object, honoring the
   * associated term if the course uses it.
   *
   * @return The start date of the target.
   */
  public Calendar getStartDate()
  {
    return getStartDate(true);
  }
  
  /**
   * Gets the start date of the target represented by this object. Set respectTerm
   * to false if you don't want rules of associated term to be honored
   *
   * @return The start date of the target.
   */
  public Calendar getStartDate(boolean respectTerm)
  {
    Term term;
    // The term's start date is used only when the raw duration type is USE_TERM and a term is
    // linked. Otherwise the stored StartDate is returned, and it may be null.
    if(respectTerm && getDurationType(false, true).equals(Duration.USE_TERM) && null != (term = _getAssociatedTerm()))
    {
      return(term.getStartDate());
    }
    else
    {
      return(_bbAttributes.getCalendar("StartDate"));
    }
  }
  

  /**
   * Set start date for the target.
   *
   * @param cStartDate start date
   */
  public void setStartDate(Calendar cStartDate)
  {
    _bbAttributes.setCalendar("StartDate", cStartDate);
  }


  /**
   * Gets the date when this target was created.
   * @return The date indicating when this item was created.
   */
  @Override
  public Calendar getCreatedDate()
  {
    return(_bbAttributes.getCalendar("createdDate"));
  }


  @Override
  public void setCreatedDate(Calendar cDate)
  {
    _bbAttributes.setCalendar("createdDate", cDate);
  }

  /**
   * Gets the end date of the target, honoring the associated term if the course uses it.
   *
   * @return The end date of the target.
   */
  public Calendar getEndDate()
  {
    return getEndDate(true);
  }
  


  /**
   * Gets the end date of the target. Set respectTerm to false if you don't want rules
   * of associated term to be honored
   *
   * @return The end date of the target.
   */
  public Calendar getEndDate(boolean respectTerm)
  {
    Term term;
    // Follows the same rule as getStartDate: the term's end date is used only for USE_TERM with a
    // linked term.
    if(respectTerm && getDurationType(false, true).equals(Duration.USE_TERM) && null != (term = _getAssociatedTerm()))
    {
      return(term.getEndDate());
    }
    else
    {
      return(_bbAttributes.getCalendar("EndDate"));
    }
  }

  /**
   * Set end date for the target.
   *
   * @param cEndDate The end date of the target.
   */
  public void setEndDate(Calendar cEndDate)
  {
    _bbAttributes.setCalendar("EndDate", cEndDate);
  }

  /**
   * Gets the enrollment start date.
   *
   * @return The enrollment start date.
   */
  public Calendar getEnrollmentStartDate()
  {
    return(_bbAttributes.getCalendar("EnrollmentStartDate"));
  }

  /**
   * Sets the enrollment start date.
   *
   * @param cEnrollmentStartDate The enrollment start date.
   */
  public void setEnrollmentStartDate(Calendar cEnrollmentStartDate)
  {
    _bbAttributes.setCalendar("EnrollmentStartDate", cEnrollmentStartDate);
  }

  /**
   * Gets the enrollment end date.
   *
   * @return The enrollment end date.
   */
  public Calendar getEnrollmentEndDate()
  {
    return(_bbAttributes.getCalendar("EnrollmentEndDate"));
  }

  /**
   * Sets the enrollment end date.
   *
   * @param cEnrollmentEndDate The enrollment end date.
   */
  public void setEnrollmentEndDate(Calendar cEnrollmentEndDate)
  {
    _bbAttributes.setCalendar("EnrollmentEndDate", cEnrollmentEndDate);
  }
  
  /**
   * Gets the number of days of use for the target, honoring the associated term if the course uses it.
   *
   * @return The number of days of use.
   */
  public int getNumDaysOfUse()
  {
    return getNumDaysOfUse(true);
  }
  
  /**
   * Gets the number of days of use for the target.
   *
   * @return The number of days of use.
   */
  public int getNumDaysOfUse(boolean respectTerm)
  {
    Term term;
    // Follows the same rule as getStartDate. The stored value is read with getSafeInteger because
    // the constructor leaves NumDaysOfUse null.
    if(respectTerm && getDurationType(false, true).equals(Duration.USE_TERM) && null != (term = _getAssociatedTerm()))
    {
      return(term.getDaysOfUse());
    }
    else
    {
      return(_bbAttributes.getSafeInteger("NumDaysOfUse"));
    }
  }

  /**
   * Sets the number of days of use for the target represented by this Course object.
   *
   * @param nNumDaysOfUse The number of days of use.
   */
  public void setNumDaysOfUse(int nNumDaysOfUse)
  {
    _bbAttributes.setInteger("NumDaysOfUse", nNumDaysOfUse);
  }

  /**
   * Gets the fee of the target represented by this Course object.
   *
   * @return This target's fee.
   */
  public float getFee()
  {
    return(_bbAttributes.getSafeFloat("Fee"));
  }

  /**
   * Sets the fee of the target represented by this Course object.
   *
   * @param fFee The float object representing this target's fee.
   */
  public void setFee(float fFee)
  {
    _bbAttributes.setFloat("Fee", fFee);
  }

  /**
   * Gets the enrollment access code.
   *
   * @return The enrollment access code.
   */
  @Length(max = 50, message = "course.validation.column.enrollment.access.code.length")
  public String getEnrollmentAccessCode()
  {
    return(_bbAttributes.getSafeString("EnrollmentAccessCode"));
  }

  /**
   * Sets the enrollment access code.
   *
   * @param strEnrollmentAccessCode The enrollment access code.
   */
  public void setEnrollmentAccessCode(String strEnrollmentAccessCode)
  {
    _bbAttributes.setString("EnrollmentAccessCode", strEnrollmentAccessCode);
  }
  
  /**
   * Gets the optional file to be used as a banner display on a course page
   * @return course banner file
   */
  @Length(max = 100, message = "course.validation.column.banner.image.file.length")
  public BbFile getBannerImageFile()
  {
    return (BbFile)_bbAttributes.getObject("BannerImageFile");
  }
  
  /**
   * sets the optional file to be used as a banner display on a course page
   * @param bannerImageFile course image banner file
   */
  public void setBannerImageFile(BbFile bannerImageFile)
  {
    _bbAttributes.setObject("BannerImageFile", bannerImageFile);
  }
  
  /**
   * Get the banner image alt text
   * @return banner image alt text
   */
  @Length(max = 100, message = "course.validation.column.banner.alt.length")
  public String getBannerAltText()
  {
    return _bbAttributes.getSafeString("BannerAltText");
  }
    
  /**
   * Set banner image alt text
   * @param bannerAltText banner image alt text
   */
  public void setBannerAltText(String bannerAltText)
  {
    _bbAttributes.setString("BannerAltText", bannerAltText);
  }
  
  /**
   * gets the institution name
   * @return institution name
   */
  @Length(max = 255, message = "course.validation.column.institution.name.length")
  public String getInstitutionName()
  {
    return(_bbAttributes.getSafeString("InstitutionName"));
  }
  
  /**
   * sets the institution name
   * @param strInstitutionName
   */
  public void setInstitutionName(String strInstitutionName)
  {
    _bbAttributes.setString("InstitutionName", strInstitutionName);
  }

  /**
   * Gets the description attribute of the target represented by this object.
   *
   * @return String representing this target's description.
   */
  public String getDescription()
  {
    return(_bbAttributes.getSafeString("Description"));
  }

  /**
   * Sets the description attribute of the target represented by this object.
   *
   * @param strDescription The description of the current target.
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * Gets the locale of this target
   *
   * @return locale
   */
  @Length(max = 20, message = "course.validation.column.locale.length")
  public String getLocale()
  {
    return(_bbAttributes.getString("Locale"));
  }

  /**
   * Sets the locale of this target, normalizing language to lower case and
   * country to upper case.
   *
   * @param strLocale given the locale
   */
  public void setLocale(String strLocale)
  {
    String lang = null;
    String country = null;
    String subTag = null;

    // A locale without an underscore is stored exactly as given, including null and its original
    // case.
    if(strLocale != null && strLocale.contains("_"))
    {
      StringTokenizer tkn = new StringTokenizer(strLocale, "_");
      lang = tkn.nextToken().toLowerCase();
      // Needs a second token after the first underscore. An input such as "en_", which has only
      // one token, makes nextToken throw NoSuchElementException.
      country = tkn.nextToken().toUpperCase();
      int subTagIndex = -1;

      if(tkn.hasMoreTokens())
      {
        subTag = tkn.nextToken();
        // Finds the third token and then keeps the whole remainder of the string from that point,
        // so further underscores and their case are preserved. For example, "EN_us_x_Y" becomes
        // "en_US_x_Y".
        subTagIndex = strLocale.indexOf(subTag);
        subTag = strLocale.substring(subTagIndex, strLocale.length());
      }

      strLocale = lang + "_" + country;
      if(subTag != null)
      {
        strLocale = strLocale + "_" + subTag;
      }
    }

    _bbAttributes.setString("Locale", strLocale);
  }

  /**
   * Gets whether the locale of this target is enforced.
   *
   * @return locale enforcement flag
   */
  public boolean getIsLocaleEnforced()
  {
    return(_bbAttributes.getSafeBoolean("IsLocaleEnforced"));
  }

  /**
   * Sets whether the locale of this target is enforced.
   *
   * @param bIsEnforced locale enforcement flag
   */
  public void setIsLocaleEnforced(boolean bIsEnforced)
  {
    _bbAttributes.setBoolean("IsLocaleEnforced", bIsEnforced);
  }

  /**
   * Gets the flag indicating that observers can access this course
   *
   * @return true if the course allows observers to access
   */
  public boolean getAllowObservers()
  {
    return (_bbAttributes.getSafeBoolean("AllowObservers"));
  }

  /**
   * Sets the flag indicating that observer can access this course or not
   *
   * @param bAllowObservers allow observer to access this course
   */
  public void setAllowObservers(boolean bAllowObservers)
  {
    _bbAttributes.setBoolean("AllowObservers", bAllowObservers);
  }

  /**
   * Gets the attribute indicating the preferred content view at this target.
   *
   * @return enum representing the content view
   */
  public ContentView getDefaultViewContent()
  {
    return ((ContentView)_bbAttributes.getBbEnum("DefaultContentView"));
  }

  /**
   * Sets the preferred content view at this target
   *
   * @param eViewContent enum representing the content view
   */
  public void setDefaultViewContent(ContentView eViewContent)
  {
    _bbAttributes.setBbEnum("DefaultContentView", eViewContent);
  }

  /**
   * Gets the course navigation style
   *
   * @return NavStyle
   * @see NavStyle
   */
  public NavStyle getNavStyle()
  {
    return ((NavStyle)_bbAttributes.getBbEnum("NavStyle"));
  }

  /**
   * Sets the course navigation style
   *
   * @param eNavStyle navigation style
   */
  public void setNavStyle(NavStyle eNavStyle)
  {
    _bbAttributes.setBbEnum("NavStyle", eNavStyle);
  }

  /**
   * Gets the course navigation foreground color
   *
   * @return html color
   */
  @Length(max = 20, message = "course.validation.column.fgcolor.length")
  public String getNavColorFg()
  {
    return(_bbAttributes.getSafeString("NavColorFg"));
  }

  /**
   * Sets the foreground color
   *
   * @param strNavColorFg html color
   */
  public void setNavColorFg(String strNavColorFg)
  {
    _bbAttributes.setString("NavColorFg", strNavColorFg);
  }

  /**
   * Gets the background color
   *
   * @return Html color
   */
  @Length(max = 20, message = "course.validation.column.bgcolor.length")
  public String getNavColorBg()
  {
    return(_bbAttributes.getSafeString("NavColorBg"));
  }

  /**
   * Sets the background color
   *
   * @param strNavColorBg  Html color
   */
  public void setNavColorBg(String strNavColorBg)
  {
    _bbAttributes.setString("NavColorBg", strNavColorBg);
  }

  /**
   * Gets the isNavCollapsible flag
   *
   * @return isNavCollapsible
   */
  public boolean getIsNavCollapsible()
  {
    return(_bbAttributes.getSafeBoolean("IsNavCollapsible"));
  }

  /**
   * Sets the isNavCollapsible flag
   *
   * @param bIsNavCollapsible indicates if nav is collapsible
   */
  public void setIsNavCollapsible(boolean bIsNavCollapsible)
  {
    _bbAttributes.setBoolean("IsNavCollapsible", bIsNavCollapsible);
  }

  /**
   * Gets the ButtonStyle Object associated with this target.
   *
   * @return ButtonStyle object
   */
  public ButtonStyle getButtonStyle()
  {
    return((ButtonStyle)_bbAttributes.getBbObject("ButtonStyle"));
  }

  /**
   * Sets the ButtonStyle Object associated with this target.  This is a convenience
   * and will set the button style id to the newly assigned button style's id.
   *
   * @param bstyle button style to assign
   */
  public void setButtonStyle(ButtonStyle bstyle)
  {
    if(null != bstyle)
    {
      setButtonStyleId(bstyle.getId());
    }
    else
    {
      // Keeps the id in step with the object. Clearing the object also resets the id to UNSET_ID.
      setButtonStyleId(Id.UNSET_ID);
    }
    _bbAttributes.setBbObject("ButtonStyle", bstyle);
  }

  /**
   * Gets the Cartridge Object associated with this target.
   *
   * @return Cartridge object
   */
  public Cartridge getCartridge()
  {
    return((Cartridge)_bbAttributes.getBbObject("Cartridge"));
  }

  /**
   * Sets the Cartridge Object associated with this target.  This is a convenience
   * and will set the cartridge id to the newly assigned cartridge's id.
   *
   * @param cartridge Cartridge object to assign
   */
  public void setCartridge(Cartridge cartridge)
  {
    if(null != cartridge)
    {
      setCartridgeId(cartridge.getId());
    }
    else
    {
      // Resets the id together with the object so the two stay consistent.
      setCartridgeId(Id.UNSET_ID);
    }
    _bbAttributes.setBbObject("Cartridge", cartridge);
  }

  /**
   * Gets the Classification Object associated with this target.
   *
   * @return Classification object
   */
  public Classification getClassification()
  {
    return((Classification)_bbAttributes.getBbObject("Classification"));
  }

  /**
   * Sets the Classification Object associated with this target.  This is a convenience
   * and will set the classification id to the newly assigned Classification's id.
   *
   * @param classif Classification object to assign
   *
   * @see Classification
   */
  public void setClassification(Classification classif)
  {
    if(null != classif)
    {
      setClassificationId(classif.getId());
    }
    else
    {
      // Resets the id together with the object so the two stay consistent.
      setClassificationId(Id.UNSET_ID);
    }
    _bbAttributes.setBbObject("Classification", classif);
  }

  /**
   * Gets the configured Registry object. May be NULL!
   *
   * @return Registry object
   * @see blackboard.data.registry.Registry
   */
  public Registry getRegistry()
  {
    return((Registry)_bbAttributes.getObject("Registry"));
  }

  /**
   * Sets the configured Registry object.
   *
   * @param reg Registry object.
   * @see blackboard.data.registry.Registry
   */
  public void setRegistry(Registry reg)
  {
    _bbAttributes.setObject("Registry", reg);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the latest assessment upgrade version applied to this object.
   * 
   * @return  The version of the last assessment upgrade that was applied to this object
   */
  public long getAssessmentUpgradeVersion()
  {
    return _bbAttributes.getSafeLong("AsmtUpgradeVersion");
  }
  
  /**
   * Gets a bit-mapped flag for the latest assessment upgrade version applied.
   * 
   * @return  the flags related to the last assessment upgrade version applied to this object.
   */
  public long getAssessmentUpgradeFlags()
  {
    return _bbAttributes.getSafeLong("AsmtUpgradeFlags");
  }

  /**
   * Whether this course ignores the system Ultra setting
   */

  private transient Boolean _isIgnoreSystemUltraSetting = false;

  /**
   * check if course should follow system setting for ultra or not
   *
   * @return  true if don't follow system setting
   */
  public boolean isIgnoreSystemUltraSetting()
  {
    return _isIgnoreSystemUltraSetting;
  }

  /**
   * sets whether the system setting for ultra is ignored
   *
   * @param shouldIgnore value of the setting
   */
  public void setIgnoreSystemUltraSetting(boolean shouldIgnore)
  {
    _isIgnoreSystemUltraSetting = shouldIgnore;
  }

  /**
   * Check whether the current course is a parent (combined) course or not
   *
   * @return true if parent
   */
  public boolean isParent() {
    initIsParent();
    return _isParentCourseFlag;
  }

  /**
   * init if this course is a parent (combined) course or not
   */
  private void initIsParent() {
    if(_isParentCourseFlag == null)
    {
      try
      {
        List<CourseCourse> children = CourseCourseDbLoader.Default.getInstance().loadByParentId(getId());
        _isParentCourseFlag = CollectionUtils.notEmpty(children);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed checking if course " + getId() + " has children", e);
        // A load failure is cached as "not a parent", so later calls on this instance do not
        // retry.
        _isParentCourseFlag = false;
      }
    }
  }

  /**
   * Check whether the current course is a child (combined) course or not
   *
   * @return true if child
   */
  public boolean isChild() {
    initIsChildAndParentId();
    return _isChildCourseFlag;
  }

  /**
   * Check whether the current course is a child (combined) course or not, if true, return the parent course id
   *
   * @return Id
   */
  public Id getParentId() {
    initIsChildAndParentId();
    return _parentId;
  }

  /**
   * init whether this course is a child and its parent course id
   */
  private void initIsChildAndParentId() {
    if(_isChildCourseFlag == null) {
      CourseCourse courseCourse = loadParentCourse();
      // A missing relation or one without a valid id means the course is not a child. In that case
      // _parentId is left as it was.
      _isChildCourseFlag = null != courseCourse && Id.isValid(courseCourse.getId());
      if(_isChildCourseFlag)
      {
        _parentId = courseCourse.getParentCourseId();
      }
    }
  }

  /**
   * Get the parent relation of this course, if possible
   *
   * @return CourseCourse
   */
  private CourseCourse loadParentCourse()
  {
    try
    {
      return CourseCourseDbLoader.Default.getInstance().loadParent(getId());
    }
    catch (KeyNotFoundException e) {  // no parent found; nothing to log
      return null;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load parent course for " + getId(), e);
      return null;
    }
  }

  /**
   * Updates the last assessment upgrade version that was applied to this object.
   * <b>Note: Used only internally</b>
   * 
   * @param version  The latest version that had been applied to the object
   */
  public void setAssessmentUpgradeVersion(long version)
  {
    _bbAttributes.setLong("AsmtUpgradeVersion", version);
  }
  
  /**
   * Updates the bit-masked set of flags which represents the flag settings
   * specified for the last assessment upgrade applied to this object.
   * <b>Note: Used only internally</b>
   * 
   * @param flags   The last set of flags specified for the assessment upgrade
   */
  public void setAssessmentUpgradeFlags(long flags)
  {
    _bbAttributes.setLong("AsmtUpgradeFlags", flags);
  }

  /**
   * This method validates given object.
   * Data validations (constraint check, string format check) of the bean fields are performed.
   * Warnings are collected along the way and thrown out in the end.
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    // The @Length annotations on the getters are the constraints checked here.
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("maxlength",violations, getDataValidationBundle());
    String strCourseId = getCourseId();
    if (strCourseId != null && strCourseId.length() != 0) {
      Matcher matcher = CourseManagerEx.COURSE_ID_PATTERN.matcher(strCourseId);
      // A match on COURSE_ID_PATTERN is treated as an invalid character, so the pattern must match
      // the characters that are not allowed.
      if (matcher.find()) {
        ve.addWarning(new ValidationWarning("Invalid value provided", "CourseId can only contain the characters a-z, A-Z, 0-9, dot (\".\"), dash (\"-\"), and underscore (\"_\")."));
      }
    } else {
      ve.addWarning(new ValidationWarning("Required field not set", "CourseId value must be set."));
    }
  
    if(StringUtil.isEmpty(getTitle()))
      ve.addWarning(new ValidationWarning("Required field not set", "Course name value must be set and not be blank."));

    // Organizations must be CLASSIC_DECIDED. An unset status counts as CLASSIC_DECIDED through
    // getUltraStatus.
    if(isOrganization() && getUltraStatus() != UltraStatus.CLASSIC_DECIDED)
    {
      ve.addWarning(new ValidationWarning("Invalid value provided", "Organizations may only use Classic ultraStatus"));
    }
    
    Id dsId = getDataSourceId();
    
    // Validation has a side effect: it fills in a default data source when none is set. It does
    // this even when it then throws.
    if(!Id.isValid(dsId))
    {
      setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2L));
    }
  
    // Constraint violations are added to ve, but only warnings decide whether validation throws.
    if(ve.getWarnings().size() > 0)
      throw ve;
  }
  
  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("course");
  }

  /**
   * gets a flag indicating if this course honors the availability of its term
   *
   * @return indicator
   */
  public boolean getHonorTermAvailability()
  {
    return _bbAttributes.getSafeBoolean("HonorTermAvailablity");
  }

  /**
   * Gets the title to display, which may be the child course's title for cross-listed enrollments.
   */
  public String getDisplayTitle()
  {
    return getDisplayInfo().getTitle();
  }

  public DisplayInfo getDisplayInfo()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();

    // Only the course in the current context can show a child course's name. Any other course
    // keeps its own title and id.
    if (!getId().equals(ctx.getCourseId())) {
      // since this is not the context we're at, just use this course's own title and id
      return new DisplayInfo(getTitle(), getCourseId());
    }

    CourseMembership cm = ctx.getCourseMembership();
    try {
      // The membership is taken from the context first and loaded only when the context has none.
      if(cm == null)
      {
        try
        {
          cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(getId(), ctx.getUserId());
        }
        catch (KeyNotFoundException e)
        {
          // no record found -- which can be the case if this is a support course etc...
        }
      }

      if(cm != null)
      {
        Id childCourseId = cm.getChildCourseId();
    
        // A child course name is shown only for a cross-listed enrollment, where the child id is
        // valid, and only to roles allowed to see the actual enrolled course.
        if(Id.isValid(childCourseId) && RoleUtil.shouldSeeActualEnrolledCourseName(cm.getRole()))
        {
          Course childCourse = CourseDbLoader.Default.getInstance().loadById(childCourseId);
          return new DisplayInfo(childCourse.getTitle(), childCourse.getCourseId());
        }
      }
      else if(ObserverUtil.isObserver(ctx.getUser()) && CourseCourseManagerFactory.getInstance().isCourseCrossListed(getId()))
      {
        cm = ObserverUtil.loadObservedUserMembershipInContext();
        if(cm != null)
        {
          Id childCourseId = cm.getChildCourseId();
          if (Id.isValid(childCourseId)){
            Course childCourse = CourseDbLoader.Default.getInstance().loadById(childCourseId);
            return new DisplayInfo(childCourse.getTitle(), childCourse.getCourseId());
          }
        }
      }
    }
    catch (Exception e)
    {
     LogServiceFactory.getInstance().logWarning("Failed to look up for the child course", e);
    }

    return new DisplayInfo(getTitle(), getCourseId());
  }


  public static final class DisplayInfo
  {
    private String _title;
    private String _courseId;

    private DisplayInfo(String title, String courseId)
    {
      _title = title;
      _courseId = courseId;
    }

    public String getTitle()
    {
      return _title;
    }

    public String getCourseId()
    {
      return _courseId;
    }
  }

  /**
   * Sets the indication of honor the term settings or not
   */
  public void setHonorTermAvailability(boolean bHonorTermAvailability)
  {
    _bbAttributes.setBoolean("HonorTermAvailablity", bHonorTermAvailability);
  }

  /**
   * Gets the Import Task ID of the import task that created the course.
   * 
   * @return TaskId
   */
  public Id getImportTaskId()
  {
    return _bbAttributes.getSafeId("ImportTaskId");
  }

  /**
   * Sets the Import Task ID (of the import task that created the course).
   */
  public void setImportTaskId(Id importTaskId)
  {
    _bbAttributes.setId("ImportTaskId", importTaskId);
  }

  /**
   * Gets the Convert Task ID.
   *
   * @return TaskId
   */
  public Id getConvertTaskId()
  {
    return _bbAttributes.getSafeId("ConvertTaskId");
  }

  /**
   * Sets the Convert Task ID.
   */
  public void setConvertTaskId(Id convertTaskId)
  {
    _bbAttributes.setId("ConvertTaskId", convertTaskId);
  }

  /**
   * Gets the Task ID of the bulk delete task.
   *
   * @return TaskId
   */
  public Id getBulkDeleteTaskId()
  {
    return _bbAttributes.getSafeId("BulkDeleteTaskId");
  }

  /**
   * Sets the Bulk Delete Task ID.
   */
  public void setBulkDeleteTaskId(Id bulkTaskId)
  {
    _bbAttributes.setId("BulkDeleteTaskId", bulkTaskId);
  }

  /**
   * Gets the ID of the Report which stored the conversion log for this course (exists only if converted from Classic to Ultra)
   *
   * @return ReportId
   */
  public Id getUltraConversionReportId()
  {
    return _bbAttributes.getSafeId("UltraConversionReportId");
  }

  /**
   * Sets the Id of the conversion log report, this should be set only if an ultra conversion happens
   */
  public void setUltraConversionReportId(Id convertTaskId) { _bbAttributes.setId("UltraConversionReportId", convertTaskId); }

  /**
   * Gets the raw UUID value stored on this object, without loading it.
   * 
   * @return The unique id of this object, or NULL.
   */
  @Override
  public String getRawUuid()
  {
    return _bbAttributes.getString("Uuid");
  }

  /**
   * Gets the UUID assigned to the target, looking it up through {@link #UUID_PERSISTER}
   * when needed.
   * 
   * @return Uuid
   */
  @Override
  public String getUuid()
  {
    return UniversallyIdentifiableUtil.getUuid(this, UUID_PERSISTER);
  }

  /**
   * Sets the UUID for the current target object.
   * 
   * @param strUuid
   *          The UUID to set on the current object.
   */
  @Override
  public void setUuid(String strUuid)
  {
    _bbAttributes.setString("Uuid", UniversallyIdentifiableUtil.getUuidToSet(this, strUuid));
  }

  /**
   * Gets the uuid of the original target this target was copied from.
   * @return Uuid
   */
  public String getCopyFromUuid()
  {
    return _bbAttributes.getString("CopyFromUuid");
  }

  /**
   * Sets the uuid of the original target this target was copied from.
   * @param srcUuid UUID of the source target
   */
  public void setCopyFromUuid(String srcUuid)
  {
    _bbAttributes.setString("CopyFromUuid", srcUuid);
  }

  /**
   * Returns the settings which determine the initial rendering of course homepage on first visit by a given user.
   * @return the course view option, or the design template default if none is set
   */
  public CourseViewOption getCourseViewOption()
  {
    CourseViewOption courseViewOption = (CourseViewOption)_bbAttributes.getBbEnum("CourseViewOption");

    // no courseViewOption set yet: fall back to the default design template when Ultra is enabled
    if(null == courseViewOption)
    {
      if(UltraUiManager.Factory.getInstance().isUltraUiEnabled())
      {
        try
        {
          // Organizations and courses each read their own default template.
          DesignTemplate.TemplateUid templateId = isOrganization() ? DesignTemplate.TemplateUid.ORGANIZATION_DEFAULT : DesignTemplate.TemplateUid.COURSE_DEFAULT;
          DesignTemplate template = DesignTemplateDbLoader.Default.getInstance().loadByTemplateUid(templateId.getTemplateUid());
          return template.getDefaultCourseViewOption().getCourseViewOption();
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Failed to Retrieve default Course View Option",e);
        }
      }
      
      courseViewOption = CourseViewOption.CHOOSE_CLASSIC;
    }

    return (courseViewOption);
  }

  public void setCourseViewOption(CourseViewOption courseViewOption)
  {
    _bbAttributes.setBbEnum("CourseViewOption", courseViewOption);
  }

  public UltraStatus getUltraStatus()
  {
    UltraStatus ultraStatus = (UltraStatus)_bbAttributes.getBbEnum("UltraStatus");

    // An unset status reads as CLASSIC_DECIDED, and validate relies on this for organizations.
    return ((null != ultraStatus) ? ultraStatus : UltraStatus.CLASSIC_DECIDED); // default
  }

  private UltraStatus _originalUltraStatusIfChanged = null;

  public void setUltraStatus(UltraStatus ultraStatus)
  {
    // Only the first status before the change is recorded, and a later set back to the original
    // value does not clear it. An unset status counts as CLASSIC_DECIDED.
    UltraStatus origStatus = getUltraStatus();
    if(!origStatus.equals(ultraStatus))
    {
      _originalUltraStatusIfChanged = origStatus;
    }
    _bbAttributes.setBbEnum("UltraStatus", ultraStatus);
  }

  public static final class Enrollment extends BbEnum
  implements Serializable
  {
    public static final Enrollment INSTRUCTOR_LED = new Enrollment("INSTRUCTOR_LED");
    public static final Enrollment SELF_ENROLLMENT = new Enrollment("SELF_ENROLLMENT");
    public static final Enrollment EMAIL_ENROLLMENT = new Enrollment("EMAIL_ENROLLMENT");
    public static final Enrollment DEFAULT = (Enrollment)defineDefault(INSTRUCTOR_LED);

    private Enrollment(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Enrollment[]getValues()
    {
      return (Enrollment[])BbEnum.getValues(Enrollment.class);
    }

    public static Enrollment fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (Enrollment)BbEnum.fromExternalString(externalString, Enrollment.class);
    }

    public static Enrollment fromFieldName(String fieldName)
    {
      return (Enrollment)BbEnum.fromFieldName(fieldName,Enrollment.class);
    }
  }

  public static final class CourseViewOption extends BbEnum
  {
    public static final CourseViewOption INSTRUCTOR_CHOICE = new CourseViewOption("INSTRUCTOR_CHOICE");
    public static final CourseViewOption CHOOSE_ULTRA = new CourseViewOption("CHOOSE_ULTRA");
    public static final CourseViewOption CHOOSE_CLASSIC = new CourseViewOption("CHOOSE_CLASSIC");

    public static final CourseViewOption DEFAULT = (CourseViewOption)defineDefault(CHOOSE_CLASSIC);

    protected CourseViewOption(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static CourseViewOption[]getValues()
    {
      return(CourseViewOption[])BbEnum.getValues(CourseViewOption.class);
    }

    public static CourseViewOption fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (CourseViewOption)BbEnum.fromExternalString(externalString, CourseViewOption.class);
    }

    public static CourseViewOption fromFieldName(String fieldName)
    {
      String externalString = fromFieldName(fieldName, CourseViewOption.class).toExternalString();
      return(fromExternalString(externalString));
    }

    public UltraStatus getDefaultUltraStatus()
    {
      if(this == INSTRUCTOR_CHOICE)
      {
        return UltraStatus.UNDECIDED;
      }
      else if(this == CHOOSE_ULTRA)
      {
        return UltraStatus.ULTRA_DECIDED;
      }
      else if(this == CHOOSE_CLASSIC)
      {
        return UltraStatus.CLASSIC_DECIDED;
      }
    
      // Returned for any instance other than the three constants above.
      return null;
    }

    public boolean isInstructorChoice()
    {
      return (this == CourseViewOption.INSTRUCTOR_CHOICE);
    }
  }

  public static final class UltraStatus extends BbEnum
  {
    public static final UltraStatus UNDECIDED = new UltraStatus("UNDECIDED");

    /**
     * The field names and their external strings differ, for example CLASSIC_DECIDED and
     * "CLASSIC", so fromFieldName converts through toExternalString.
     */
    public static final UltraStatus CLASSIC_DECIDED = new UltraStatus("CLASSIC");

    public static final UltraStatus ULTRA_DECIDED = new UltraStatus("ULTRA");

    public static final UltraStatus ULTRA_PREVIEW = new UltraStatus("ULTRAPREVIEW");

    private UltraStatus(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static UltraStatus[]getValues()
    {
      return(UltraStatus[])BbEnum.getValues(UltraStatus.class);
    }

    public static UltraStatus fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (UltraStatus)BbEnum.fromExternalString(externalString, UltraStatus.class);
    }

    public static UltraStatus fromFieldName(String fieldName)
    {
      String externalString = fromFieldName(fieldName, UltraStatus.class).toExternalString();
      return(fromExternalString(externalString));
    }

    public boolean isUltra() 
    { 
      return(equals(ULTRA_DECIDED) || equals(ULTRA_PREVIEW)); 
    }

    public boolean isExplicitlyUltra() 
    { 
      return equals(ULTRA_DECIDED);
    }

    public boolean isUltraPreview() 
    { 
      return equals(ULTRA_PREVIEW); 
    }

    public boolean isUndecided() 
    { 
      return equals(UNDECIDED);
    }

    public boolean isClassic() 
    { 
      // UNDECIDED counts as Classic here, and ULTRA_PREVIEW counts as Ultra in isUltra.
      return(equals(CLASSIC_DECIDED) || equals(UNDECIDED)); 
    }
  }

  public static final class Pace extends BbEnum
  {
    public static final Pace INSTRUCTOR_LED = new Pace("INSTRUCTOR_LED");
    public static final Pace SELF_PACED     = new Pace("SELF_PACED");
    public static final Pace DEFAULT        = (Pace) defineDefault(INSTRUCTOR_LED);

    private Pace(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Pace[] getValues()
    {
      return (Pace[]) BbEnum.getValues(Pace.class);
    }

    public static Pace fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (Pace) BbEnum.fromExternalString(externalString, Pace.class);
    }

    public static Pace fromFieldName(String fieldName)
    throws IllegalArgumentException
    {
      return (Pace)BbEnum.fromFieldName(fieldName,Pace.class);
    }
  }

  public static final class Duration extends BbEnum
  {
    public static final Duration CONTINUOUS     = new Duration("CONTINUOUS");
    public static final Duration DATE_RANGE     = new Duration("DATE_RANGE");
    public static final Duration FIXED_NUM_DAYS = new Duration("FIXED_NUM_DAYS");

    //indicates that this target takes its duration rules from its term
    public static final Duration USE_TERM       = new Duration("USE_TERM");

    public static final Duration DEFAULT        = (Duration) defineDefault(CONTINUOUS);

    private Duration(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Duration[] getValues()
    {
      return (Duration[]) BbEnum.getValues(Duration.class);
    }

    public static Duration fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (Duration) BbEnum.fromExternalString(externalString, Duration.class);
    }

    public static Duration fromFieldName(String fieldName)
    throws IllegalArgumentException
    {
      return (Duration)BbEnum.fromFieldName(fieldName,Duration.class);
    }
  }

  public static final class ServiceLevel extends BbEnum
  {

    public static final ServiceLevel COMMUNITY          = new ServiceLevel("COMMUNITY");
    public static final ServiceLevel FULL               = new ServiceLevel("FULL");
    public static final ServiceLevel REGISTERED         = new ServiceLevel("REGISTERED");
    public static final ServiceLevel TEST_DRIVE         = new ServiceLevel("TEST_DRIVE");
    public static final ServiceLevel SYSTEM             = new ServiceLevel("SYSTEM");
    public static final ServiceLevel DEFAULT            = (ServiceLevel) defineDefault(FULL);

    private ServiceLevel(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static ServiceLevel[] getValues()
    {
      return (ServiceLevel[]) BbEnum.getValues(ServiceLevel.class);
    }

    public static ServiceLevel fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (ServiceLevel) BbEnum.fromExternalString(externalString, ServiceLevel.class);
    }

  }

  public static final class NavStyle extends BbEnum
  {
    public static final NavStyle BUTTON  = new NavStyle("BUTTON");
    public static final NavStyle TEXT    = new NavStyle("TEXT");
    public static final NavStyle DEFAULT = (NavStyle) defineDefault(TEXT);

    private NavStyle(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static NavStyle[] getValues()
    {
      return (NavStyle[]) BbEnum.getValues(NavStyle.class);
    }

    public static NavStyle fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (NavStyle) BbEnum.fromExternalString(externalString, NavStyle.class);
    }

  }

  /***
   * ContentView inherits from class BbEnum.<br>
   * <p> <b>ICON_ONLY</b> : The course content view is set as "Icon Only"
   * <p> <b>TEXT_ONLY</b> : The course content view is set as "Text Only"
   * <p> <b>TEXT_ICON_ONLY</b> : The course content view is set as "Icon & Text"
   */
  public static final class ContentView extends BbEnum
  {
   /**
    * Defines ICON_ONLY type of course content view
    */
    public static final ContentView ICON_ONLY      = new ContentView("ICON_ONLY");   
  
   /**
    * Defines TEXT_ONLY type of course content view
    */
    public static final ContentView TEXT_ONLY      = new ContentView("TEXT_ONLY");
    
   /**
    * Defines TEXT_ICON_ONLY type of course content view
    */
    public static final ContentView TEXT_ICON_ONLY = new ContentView("TEXT_ICON_ONLY");
    
    /**
     * Default content view type
     */
    public static final ContentView DEFAULT        = (ContentView)defineDefault(TEXT_ICON_ONLY);
    
    /***
     * 
     * @param enumContentView Content view name
     */
    private ContentView(String enumContentView)
    {
      super(enumContentView);
    }
    
    /***
     * Retrieve all the acceptable ContentView enums
     * 
     * @return ContentView[] - All the acceptable enums
     */
    public static ContentView[] getValues()
    {
      return (ContentView[])BbEnum.getValues(ContentView.class);
    }
  
    /***
     * Retrieve ContentView enum by external string
     * 
     * @return ContentView - the desired enum
     */
    public static ContentView fromExternalString(String externalString)
    throws IllegalArgumentException
    {
      return (ContentView)BbEnum.fromExternalString(externalString, ContentView.class);
    }
  }

  /**
   * AssessmentUpgradeVersion enum type is the enum representation of the assessment upgrade versions.
   * 
   * <b>MAXIMUM_UPGRADE_VALUE</b> returns the value of the last version listed before it.
   */
  @Deprecated
  public static enum AssessmentUpgradeVersion
  {
    KEYWORDS_TO_CATEGORY_UPGRADE(1L),
    MAXIMUM_UPGRADE_VALUE(0L)
    {
      @Override
      public long getValue()
      {
        // Computes the value of the constant declared just before this one rather than using its
        // own constructor value of 0.
        int totalEnums = 0;
        totalEnums = AssessmentUpgradeVersion.values().length;
        totalEnums = totalEnums - 1;

        // With the two constants declared, values().length is 2, so totalEnums becomes 1 and the
        // lookup reads index 0, which is KEYWORDS_TO_CATEGORY_UPGRADE and returns 1. A constant
        // added before MAXIMUM_UPGRADE_VALUE becomes the reported maximum, so
        // MAXIMUM_UPGRADE_VALUE must stay last.
        return(AssessmentUpgradeVersion.values())[totalEnums - 1].getValue();
      }
    };

    private final long _value;

    /**
     * Constructs this enum with the specified value.
     * 
     * @param value
     *          The number to be retrieved upon a call to {@link #getValue()}
     */
    AssessmentUpgradeVersion(long value)
    {
      _value = value;
    }

    /**
     * Gets the value which was specified to this enum type upon construction.
     * 
     * @return value  The number associated with this enum constant value
     */
    public long getValue()
    {
      return _value;
    }
  }

  /**
   * Memoized so the term is loaded at most once per instance. The field is transient, so it is
   * null again after deserialization.
   */
  private transient Supplier<Id> _termId = Suppliers.memoize(() -> {
    Term term = TermManagerFactory.getInstance().loadTermByCourseId(getId());
    return (term == null ? null : term.getId());
  });

  /**
   * Returns the id of the term associated with this course, or null.
   */
  public Id getTermId() {
    return _termId.get();
  }
  
  /**
   * Sets the id of the term associated with this course.
   */
  public void initTermId(Id termId) {
    // Replaces the memoized supplier, so getTermId returns this id without any lookup, null
    // included.
    _termId = ()->{return termId;};
  }

  /**
   * Initializes the child and parent relationship
   * 
   * @param parentCourseId
   */
  public void initParentCourseId(Id parentCourseId) {
    // Sets the child flag directly so that initIsChildAndParentId will not query later. A null id
    // marks the course as not a child.
    _isChildCourseFlag = parentCourseId != null;
    _parentId = parentCourseId;
  }
  
  /*
   * This method builds a filter that filters out courses based upon the 
   * isAvailable boolean.
   */
  public static final ListFilter createAvailabilityFilter(final boolean targetAvailability)
  {
    // Filters by reflection on getIsAvailable, which takes term availability into account and may
    // load the term for each course.
    return new GenericFieldFilter("getIsAvailable", Course.class, targetAvailability, ListFilter.Comparison.EQUALS);
  }
  
  /*
   * This method builds a filter that filters out courses based upon the 
   * allowObservers boolean.
   */
  public static final ListFilter createObserverAccessFilter(final boolean targetAllow)
  {
    return new GenericFieldFilter("getAllowObservers", Course.class, targetAllow, ListFilter.Comparison.EQUALS);
  }

  
  /*
   * This method builds a filter that filters out courses based upon 
   * the service level id
   */
  public static final ListFilter createServiceLevelFilter(final ServiceLevel targetServiceLevel)
  {
    return new GenericFieldFilter("getServiceLevelType", Course.class, targetServiceLevel , ListFilter.Comparison.EQUALS);
  }
  
  /*
   * This method builds a filter that filters out courses based upon 
   * membership role to the course.
   */
  public static final ListFilter createMembershipRoleFilter(final List<CourseMembership> membershipList, final CourseMembership.Role targetRole)
  {
    return new ListFilter()
    {
      final List<CourseMembership> _membershipList = membershipList;
      final CourseMembership.Role _targetRole = targetRole;
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        for(int i=0; i<_membershipList.size(); i++){
          // Only the first membership for the course decides the result. Courses with no
          // membership fail.
          member = _membershipList.get(i);
          if(course.getId().equals(member.getCourseId())){
            return StringUtil.isEqual(member.getRole().getIdentifier(), _targetRole.getIdentifier());
          }
        }
        return false;
      }
    };
  }
  
  /**
   * This method builds a filter that filters out courses where a membership
   * has any of the given roles.
   */
  public static final ListFilter createMembershipRoleFilter(final List<CourseMembership> membershipList, final CourseMembership.Role[] targetRoles)
  {
    return new ListFilter()
    {
      final List<CourseMembership> _membershipList = membershipList;
      final CourseMembership.Role[] _targetRoles = targetRoles;
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        for(int i=0; i<_membershipList.size(); i++){
          member = _membershipList.get(i);
          // Any matching membership that has one of the target roles rejects the course. Courses
          // with no membership pass.
          if(course.getId().equals(member.getCourseId())){
            for (CourseMembership.Role role: _targetRoles) {
              if (StringUtil.isEqual(member.getRole().getIdentifier(), role.getIdentifier()))
                return false;
            }
          }
        }
        return true;
      }
    };
  }

  /*
   * This method creates a filter for determination of user availability
   */
  public static final ListFilter createMembershipAvailabilityFilter(final List<CourseMembership> membershipList)
  {
    return new ListFilter()
    {
      final List<CourseMembership> _membershipList = membershipList;
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        for(int i=0; i<_membershipList.size(); i++){
          member = _membershipList.get(i);
          // The first matching membership's availability decides the result.
          if(course.getId().equals(member.getCourseId())){
            return member.getIsAvailable();
          }
        }
        return false;
      }
    };
  }

  /*
   * This method builds a filter that filters out courses based upon membership role to the course.
   */
  public static final ListFilter createMembershipRoleFilter(final List<CourseMembership> membershipList, final CourseMembership.Role targetRole, final boolean bIsAvailable)
  {
    return new ListFilter()
    {
      final List<CourseMembership> _membershipList = membershipList;
      final CourseMembership.Role _targetRole = targetRole;
      final boolean _bIsAvailable = bIsAvailable;
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        for(int i=0; i<_membershipList.size(); i++){
          member = _membershipList.get(i);
          if(course.getId().equals(member.getCourseId())){
            // Requires both the role and the availability to match, using the first membership for
            // the course.
            return StringUtil.isEqual(member.getRole().getIdentifier(), _targetRole.getIdentifier()) && _bIsAvailable == member.getIsAvailable();
          }
        }
        return false;
      }
    };
  }
  
  public static final ListFilter createActAsInstructorRoleFilter(final List<CourseMembership> membershipList, final boolean bIsAvailable)
  {
    return new ListFilter()
    {
      final List<CourseMembership> _membershipList = membershipList;
      final boolean _bIsAvailable = bIsAvailable;
      @Override
      public boolean passesFilter(Object obj)
      {
        CourseRole role;
        Course course = (Course)obj;
        for(CourseMembership member : _membershipList){
          if(course.getId().equals(member.getCourseId())){
            try
            {
              // A failed role load counts as not passing rather than propagating.
              role = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(member.getRole());
              return role.isActAsInstructor() && _bIsAvailable == member.getIsAvailable();
            }
            catch (Exception e)
            {
              return false;
            }
          }
        }
        return false;
      }
    };
  }

  /**
   * This method builds a filter that passes courses that have a membership in the list.
   * 
   * @param membershipList - List of course membership
   * @return a ListFilter that filters out courses not in the membership list
   */
  public static final ListFilter createDirectEnrollmentFilter(final List<CourseMembership> membershipList)
  {
    return new ListFilter()
    {
      final List<CourseMembership> _membershipList = membershipList;
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = null;
        for(int i=0; i<_membershipList.size(); i++){
          member = _membershipList.get(i);
          if(course.getId().equals(member.getCourseId())){
            if(!member.getChildCourseId().equals(Id.UNSET_ID)){
              return true;
            }
            else{
              return true;
            }
          }
        }
        return false;
      }
    };
  }

  /**
   * This method builds a filter that filters on course duration validity
   * 
   * @param checkEntitlement - whether to check entitlement
   * @param availDate - availability date for compare
   * @param membershipList - list of course membership 
   * @return a ListFilter
   */
  public static final ListFilter createDurationFilter(final boolean checkEntitlement, final Date availDate, final List<CourseMembership> membershipList) { 

    final boolean _checkEntitlement = checkEntitlement;
    final Date _availDate = availDate;
    final List<CourseMembership> _membershipList = membershipList;
    
    // Collectors.toMap throws IllegalStateException if two memberships share a course id.
    final Map<Id, CourseMembership> _membershipMap = membershipList.stream().collect(Collectors.toMap(CourseMembership::getCourseId, Function.identity()));    

    return new ListFilter()
    {
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership courseMembership = _membershipMap.get(course.getId());
        // The full membership list is passed only when this course has no membership in the map.
        return(CourseUtil.courseIsAvailableByDuration(_checkEntitlement, (Course)obj, _availDate, (courseMembership == null ? _membershipList: null), courseMembership));
      }
    };
  }
  
  /**
   * Same as method above without checking entitlement.
   * @param availDate
   * @param membershipList
   * @return a ListFilter
   */
  public static final ListFilter createDurationFilter(final Date availDate, final List<CourseMembership> membershipList) {
    return createDurationFilter(false, availDate, membershipList);
  }

  /**
   * returns true for courses not accessed before or accessed between the specified start and end dates
   * @param startDate
   * @param endDate
   * @param membershipList - list of courses along with course membership
   * @return a ListFilter that filters out course not in membership list or its last access date is outside the specified date range
   */

  public static final ListFilter createMyPlacesFilter(final Date startDate, final Date endDate, final List<CourseMembership> membershipList) { 
    return new ListFilter() { 
      final Date _startDate = startDate;
      final Date _endDate = endDate;
      final List<CourseMembership> _membershipList = membershipList;
      @Override
      public boolean passesFilter(Object obj) { 
        Course course = (Course)obj;
        for(int i=0; i<_membershipList.size(); i++){
          CourseMembership member = _membershipList.get(i);
          if(course.getId().equals(member.getCourseId())) { 
            Calendar _lastAccess = member.getLastAccessDate();
            // A membership with no last access date always passes. The date range is inclusive at
            // both ends.
            if (_lastAccess == null)
              return true;
            Date _lastAccessDate = member.getLastAccessDate().getTime();
            if (_lastAccessDate.compareTo(_startDate) >= 0 &&
                _lastAccessDate.compareTo(_endDate) <= 0) { 
              return true;
            }
          }
        }
        return false;
      }
    };
    }
  
  /**
   * This method replaces the course title and id with the child course's where the member may see it.
   * @param membershipList - list of courses along with course membership
   * @return a ListFilter that always passes but may change the title and course id based on course membership.
   */
  public static final ListFilter createChangeCourseNameFilter(final List<CourseMembership> membershipList) {
    // Throws IllegalStateException when the list holds two memberships for the same course.
    final Map<Id,CourseMembership> _membershipMap = membershipList.stream()
        .collect(Collectors.toMap(CourseMembership::getCourseId, membership -> membership));
    return createChangeCourseNameFilter(_membershipMap);
  }
  
  /**
   * Similar to method above but takes in Map instead.
   * 
   * @param membershipMap
   * @return ListFilter
   */
  public static final ListFilter createChangeCourseNameFilter(final Map<Id, CourseMembership> membershipMap)
  {
    return new ListFilter()
    {
      final Map<Id, CourseMembership> _membershipMap = membershipMap;
      @Override
      public boolean passesFilter(Object obj)
      {
        Course course = (Course)obj;
        CourseMembership member = _membershipMap.get(course.getId());
          // modifies course title based on membership
          if(member != null){
            Id childId = member.getChildCourseId();
            // Changes the course object in place, so the caller's course keeps the child's title
            // and id after filtering.
            if(!childId.equals(Id.UNSET_ID) && RoleUtil.shouldSeeActualEnrolledCourseName(member.getRole())){
              try
              {
                Course child = CourseDbLoader.Default.getInstance().loadById(childId);
                course.setTitle(child.getTitle());
                course.setCourseId(child.getCourseId());
              }
              catch (PersistenceException e)
              {
                e.printStackTrace();
              }
            }
          }
        // always passes course list filters
        return true;
      }
    };
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Course that = (Course) o;
    // Equality and hashing use the same three fields, so two instances with the same id, course id
    // and title are equal even if other attributes differ.
    return new EqualsBuilder()
            .append(getId(), that.getId())
            .append(getCourseId(), that.getCourseId())
            .append(getTitle(), that.getTitle())
            .isEquals();
  }

  @Override
  public int hashCode() {
        return new HashCodeBuilder()
                .append(getId())
                .append(getCourseId())
                .append(getTitle())
                .toHashCode();
    }

  /**
   * Returns original ultra status if changed from original value. otherwise null
   */
  public UltraStatus getOriginalUltraStatusIfChanged() {
    return _originalUltraStatusIfChanged;
  }

  private transient boolean _isClosedFlagChanged;

  public boolean isClosed() {
    return _bbAttributes.getSafeBoolean("IsClosed");
  }

  public void setIsClosed(boolean isClosed) {
    // Records whether the latest call changed the value. The field stays false until setIsClosed is
    // called.
    _isClosedFlagChanged = isClosed != isClosed();
    _bbAttributes.setBoolean("IsClosed", isClosed);
  }

  public boolean isClosedFlagChanged() {
    return _isClosedFlagChanged;
  }

  /**
   * Gets the course's is available flag using in the context attributes cache
   */
  public boolean getIsAvailableCached() {
    // Caches the result under a key per course id in the context attributes. Later changes to
    // availability in the same context are not seen here.
    Boolean courseIsAvailable = (Boolean)ContextManagerFactory.getInstance().getContext().getAttributes()
      .computeIfAbsent("course_is_avail" + getId().toExternalString(), k-> getIsAvailable());

    return courseIsAvailable;
  }
}
