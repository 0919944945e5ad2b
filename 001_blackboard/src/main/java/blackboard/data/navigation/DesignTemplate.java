/*
 * Holds the values that a built-in template gives new courses or organizations, each stored in the
 * inherited attribute map under a fixed key. Enumerated choices are nested Java enums, and each
 * one wraps the matching Course constant so a template value can be carried onto a course through
 * its getter. The constructor writes every attribute, and TemplateUid supplies the string that
 * identifies which template a row is.
 */
package blackboard.data.navigation;

import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * The defaults that new courses (COURSE_DEFAULT) or organizations (ORGANIZATION_DEFAULT) take:
 * enrollment, duration, pace, dates, quotas, navigation style and availability settings.
 */
public class DesignTemplate extends BbObject
{
  private static final long serialVersionUID = 495103563476096145L;

  /**
   * One DataType constant serves the whole class and is what getDataType returns for every
   * instance.
   */
  public static final DataType DATA_TYPE = new DataType( DesignTemplate.class );

  public DesignTemplate()
  {
    // The key, locale and every enumerated choice start null, so their getters return null rather
    // than a default constant until set.
    _bbAttributes.setString( "TemplateUid", null );
    _bbAttributes.setId( "ButtonStyleId", Id.UNSET_ID );
    _bbAttributes.setString( "Locale", null );
    _bbAttributes.setJavaEnum( "EnrollmentType", null );
    _bbAttributes.setJavaEnum( "DurationType", null );
    _bbAttributes.setJavaEnum( "PaceType", null );
    // Dates, the access code, the banner file and both navigation colours also start null.
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    _bbAttributes.setCalendar( "EnrollmentStartDate", null );
    _bbAttributes.setString( "EnrollmentAccessCode", null );
    _bbAttributes.setObject( "BannerImageFile", null );
    _bbAttributes.setJavaEnum( "NavStyle", null );
    _bbAttributes.setString( "NavColorFg", null );
    _bbAttributes.setString( "NavColorBg", null );
    _bbAttributes.setJavaEnum( "DefaultViewContent", null );
    _bbAttributes.setJavaEnum( "DefaultCourseViewOption", null );
    // The three limits, the day count and the fee all start at zero, so a template that never sets
    // them hands zero to whatever reads them.
    _bbAttributes.setLong( "AbsoluteLimit", 0L );
    _bbAttributes.setLong( "SoftLimit", 0L );
    _bbAttributes.setLong( "UploadLimit", 0L );
    _bbAttributes.setInteger( "NumDaysOfUse", 0 );
    _bbAttributes.setFloat( "Fee", 0f );
    // Navigation starts collapsible and the template available, while guests, observers, lock-out
    // and the description page start off.
    _bbAttributes.setBoolean( "IsNavCollapsible", true );
    _bbAttributes.setBoolean( "AllowGuests", false );
    _bbAttributes.setBoolean( "AllowObservers", false );
    _bbAttributes.setBoolean( "IsLockedOut", false );
    _bbAttributes.setBoolean( "HasDescriptionPage", false );
    _bbAttributes.setBoolean( "IsAvailable", true );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the key of the template, one of the {@link TemplateUid} values.
   */
  public String getTemplateUid()
  {
    // The key is a plain string. TemplateUid.getTemplateUid gives the value to compare with, so
    // COURSE_DEFAULT yields "COURSE_DEFAULT".
    return _bbAttributes.getString( "TemplateUid" );
  }

  public void setTemplateUid( String templateUid )
  {
    _bbAttributes.setString( "TemplateUid", templateUid );
  }

  public Id getButtonStyleId()
  {
    return _bbAttributes.getSafeId( "ButtonStyleId" );
  }

  public void setButtonStyleId( Id buttonStyleId )
  {
    _bbAttributes.setId( "ButtonStyleId", buttonStyleId );
  }

  public String getLocale()
  {
    return _bbAttributes.getString( "Locale" );
  }

  public void setLocale( String locale )
  {
    _bbAttributes.setString( "Locale", locale );
  }

  /**
   * The stored value is cast back to this class's own EnrollmentType, not Course.Enrollment. The
   * course value comes from getCourseEnrollment, after checking for null, since the attribute
   * starts null.
   */
  public EnrollmentType getEnrollmentType()
  {
    return (EnrollmentType) _bbAttributes.getJavaEnum( "EnrollmentType" );
  }

  public void setEnrollmentType( EnrollmentType enrollmentType )
  {
    _bbAttributes.setJavaEnum( "EnrollmentType", enrollmentType );
  }

  public DurationType getDurationType()
  {
    return (DurationType) _bbAttributes.getJavaEnum( "DurationType" );
  }

  public void setDurationType( DurationType durationType )
  {
    _bbAttributes.setJavaEnum( "DurationType", durationType );
  }

  public PaceType getPaceType()
  {
    return (PaceType) _bbAttributes.getJavaEnum( "PaceType" );
  }

  public void setPaceType( PaceType paceType )
  {
    _bbAttributes.setJavaEnum( "PaceType", paceType );
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar startDate )
  {
    _bbAttributes.setCalendar( "StartDate", startDate );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar endDate )
  {
    _bbAttributes.setCalendar( "EndDate", endDate );
  }

  public Calendar getEnrollmentStartDate()
  {
    return _bbAttributes.getCalendar( "EnrollmentStartDate" );
  }

  public void setEnrollmentStartDate( Calendar enrollmentStartDate )
  {
    _bbAttributes.setCalendar( "EnrollmentStartDate", enrollmentStartDate );
  }

  public String getEnrollmentAccessCode()
  {
    return _bbAttributes.getString( "EnrollmentAccessCode" );
  }

  public void setEnrollmentAccessCode( String enrollmentAccessCode )
  {
    _bbAttributes.setString( "EnrollmentAccessCode", enrollmentAccessCode );
  }

  /**
   * The banner file is stored as a plain object and cast on read. The typed setter only ever puts
   * BbFile values under this key.
   */
  public BbFile getBannerImageFile()
  {
    return (BbFile) _bbAttributes.getObject( "BannerImageFile" );
  }

  public void setBannerImageFile( BbFile bannerImageFile )
  {
    _bbAttributes.setObject( "BannerImageFile", bannerImageFile );
  }

  /**
   * NavStyle here is the nested template enum, which shadows Course.NavStyle inside this class.
   * The course constant comes from getCourseNavStyle.
   */
  public NavStyle getNavStyle()
  {
    return (NavStyle) _bbAttributes.getJavaEnum( "NavStyle" );
  }

  public void setNavStyle( NavStyle navStyle )
  {
    _bbAttributes.setJavaEnum( "NavStyle", navStyle );
  }

  public String getNavColorFg()
  {
    return _bbAttributes.getString( "NavColorFg" );
  }

  public void setNavColorFg( String navColorFg )
  {
    _bbAttributes.setString( "NavColorFg", navColorFg );
  }

  public String getNavColorBg()
  {
    return _bbAttributes.getString( "NavColorBg" );
  }

  public void setNavColorBg( String navColorBg )
  {
    _bbAttributes.setString( "NavColorBg", navColorBg );
  }

  public ContentViewType getDefaultViewContent()
  {
    // The attribute key DefaultViewContent differs from the type name ContentViewType, so the
    // getter and setter must both keep this exact key.
    return (ContentViewType) _bbAttributes.getJavaEnum( "DefaultViewContent" );
  }

  public void setDefaultViewContent( ContentViewType defaultViewContent )
  {
    _bbAttributes.setJavaEnum( "DefaultViewContent", defaultViewContent );
  }

  public CourseViewOptionType getDefaultCourseViewOption()
  {
    return (CourseViewOptionType) _bbAttributes.getJavaEnum( "DefaultCourseViewOption" );
  }

  public void setDefaultCourseViewOption( CourseViewOptionType defaultCourseViewOption )
  {
    _bbAttributes.setJavaEnum( "DefaultCourseViewOption", defaultCourseViewOption );
  }

  public long getAbsoluteLimit()
  {
    return _bbAttributes.getSafeLong( "AbsoluteLimit" );
  }

  public void setAbsoluteLimit( long absoluteLimit )
  {
    _bbAttributes.setLong( "AbsoluteLimit", absoluteLimit );
  }

  public long getSoftLimit()
  {
    return _bbAttributes.getSafeLong( "SoftLimit" );
  }

  public void setSoftLimit( long softLimit )
  {
    _bbAttributes.setLong( "SoftLimit", softLimit );
  }

  public long getUploadLimit()
  {
    return _bbAttributes.getSafeLong( "UploadLimit" );
  }

  public void setUploadLimit( long uploadLimit )
  {
    _bbAttributes.setLong( "UploadLimit", uploadLimit );
  }

  public int getNumDaysOfUse()
  {
    return _bbAttributes.getSafeInteger( "NumDaysOfUse" );
  }

  public void setNumDaysOfUse( int numDaysOfUse )
  {
    _bbAttributes.setInteger( "NumDaysOfUse", numDaysOfUse );
  }

  public float getFee()
  {
    // The fee is a float, so amounts with cents are held in binary floating point; for example,
    // 0.1 is not stored exactly.
    return _bbAttributes.getSafeFloat( "Fee" );
  }

  public void setFee( float fee )
  {
    _bbAttributes.setFloat( "Fee", fee );
  }

  public boolean getIsNavCollapsible()
  {
    return _bbAttributes.getSafeBoolean( "IsNavCollapsible" );
  }

  public void setIsNavCollapsible( boolean isNavCollapsible )
  {
    _bbAttributes.setBoolean( "IsNavCollapsible", isNavCollapsible );
  }

  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean( "AllowGuests" );
  }

  public void setAllowGuests( boolean allowGuests )
  {
    _bbAttributes.setBoolean( "AllowGuests", allowGuests );
  }

  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean( "AllowObservers" );
  }

  public void setAllowObservers( boolean allowObservers )
  {
    _bbAttributes.setBoolean( "AllowObservers", allowObservers );
  }

  /**
   * IsLockedOut and IsAvailable are separate flags, each stored and read on its own, and nothing
   * in this class ties one to the other.
   */
  public boolean getIsLockedOut()
  {
    return _bbAttributes.getSafeBoolean( "IsLockedOut" );
  }

  public void setIsLockedOut( boolean isLockedOut )
  {
    _bbAttributes.setBoolean( "IsLockedOut", isLockedOut );
  }

  public boolean getHasDescriptionPage()
  {
    return _bbAttributes.getSafeBoolean( "HasDescriptionPage" );
  }

  public void setHasDescriptionPage( boolean hasDescriptionPage )
  {
    _bbAttributes.setBoolean( "HasDescriptionPage", hasDescriptionPage );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }

  /**
   * The keys of the built-in templates.
   */
  public enum TemplateUid
  {
    /**
     * The constant names double as the stored template keys.
     */
    COURSE_DEFAULT, ORGANIZATION_DEFAULT;

    public String getTemplateUid()
    {
      // Returns the constant's own name, so renaming a constant changes the string it matches in
      // getTemplateUid.
      return name();
    }
  }

  /**
   * Enrollment types a template can set, each tied to the course's value.
   */
  public enum EnrollmentType
  {
    /**
     * INSTRUCTOR_LED appears both here and in PaceType. They are separate constants of separate
     * types, each wrapping a different Course enum.
     */
    INSTRUCTOR_LED( Course.Enrollment.INSTRUCTOR_LED ), SELF_ENROLLMENT( Course.Enrollment.SELF_ENROLLMENT ),
    EMAIL_ENROLLMENT( Course.Enrollment.EMAIL_ENROLLMENT );

    /**
     * The wrapped course value is fixed per constant when the enum loads, and each constant here
     * wraps a different Course constant.
     */
    private final Course.Enrollment _courseEnrollment;

    private EnrollmentType( Course.Enrollment courseEnrollment )
    {
      _courseEnrollment = courseEnrollment;
    }

    public Course.Enrollment getCourseEnrollment()
    {
      // Returns the Course constant that this template choice stands for, for carrying onto a
      // course.
      return _courseEnrollment;
    }
  }

  /**
   * Duration types a template can set, each tied to the course's value.
   */
  public enum DurationType
  {
    /**
     * Four durations are mirrored, and a course duration not listed here has no template
     * counterpart.
     */
    CONTINUOUS( Course.Duration.CONTINUOUS ), DATE_RANGE( Course.Duration.DATE_RANGE ),
    FIXED_NUM_DAYS( Course.Duration.FIXED_NUM_DAYS ), USE_TERM( Course.Duration.USE_TERM );

    private final Course.Duration _courseDuration;

    private DurationType( Course.Duration courseDuration )
    {
      _courseDuration = courseDuration;
    }

    public Course.Duration getCourseDuration()
    {
      return _courseDuration;
    }
  }

  /**
   * Pace types a template can set, each tied to the course's value.
   */
  public enum PaceType
  {
    /**
     * The template side offers two paces, each wrapping the Course.Pace constant of the same name.
     */
    INSTRUCTOR_LED( Course.Pace.INSTRUCTOR_LED ), SELF_PACED( Course.Pace.SELF_PACED );

    private final Course.Pace _coursePace;

    private PaceType( Course.Pace coursePace )
    {
      _coursePace = coursePace;
    }

    public Course.Pace getCoursePace()
    {
      return _coursePace;
    }
  }

  /**
   * Navigation styles a template can set, each tied to the course's value.
   */
  public enum NavStyle
  {
    BUTTON( Course.NavStyle.BUTTON ), TEXT( Course.NavStyle.TEXT );

    private final Course.NavStyle _courseNavStyle;

    private NavStyle( Course.NavStyle courseNavStyle )
    {
      _courseNavStyle = courseNavStyle;
    }

    public Course.NavStyle getCourseNavStyle()
    {
      return _courseNavStyle;
    }
  }

  /**
   * Content views a template can set, each tied to the course's value.
   */
  public enum ContentViewType
  {
    /**
     * Each of the three content views wraps the Course.ContentView constant of the same name.
     */
    ICON_ONLY( Course.ContentView.ICON_ONLY ), TEXT_ONLY( Course.ContentView.TEXT_ONLY ),
    TEXT_ICON_ONLY( Course.ContentView.TEXT_ICON_ONLY );

    private final Course.ContentView _courseContentView;

    private ContentViewType( Course.ContentView courseContentView )
    {
      _courseContentView = courseContentView;
    }

    public Course.ContentView getCourseContentView()
    {
      return _courseContentView;
    }
  }

  /**
   * Course view options (Ultra or Classic) a template can set, each tied to the course's value.
   */
  public enum CourseViewOptionType
  {
    /**
     * Each constant wraps the Course.CourseViewOption of the same name. This enum defines no
     * reverse lookup from a course value.
     */
    INSTRUCTOR_CHOICE( Course.CourseViewOption.INSTRUCTOR_CHOICE ), CHOOSE_ULTRA( Course.CourseViewOption.CHOOSE_ULTRA ),
    CHOOSE_CLASSIC( Course.CourseViewOption.CHOOSE_CLASSIC );

    private final Course.CourseViewOption _courseViewOption;

    private CourseViewOptionType( Course.CourseViewOption courseViewOption )
    {
      _courseViewOption = courseViewOption;
    }

    public Course.CourseViewOption getCourseViewOption()
    {
      return _courseViewOption;
    }
  }
}
