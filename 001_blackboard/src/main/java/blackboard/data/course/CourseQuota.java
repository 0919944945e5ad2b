/*
 * Computes storage quota figures for one course: the space already used, and absolute, soft and
 * upload limits that come either from system-wide registry settings or from the course itself. The
 * constructor, reached through createInstance, reads the service level to choose the registry key
 * family (Cquota_ for community courses, Fquota_ otherwise), stores the system absolute and upload
 * limits, and loads the current size once. The soft limit and both enforcement flags are instead
 * read from the registry on every call. A course value replaces the system value only when the
 * course registry override flag is Y and the course value is positive.
 */
package blackboard.data.course;

import blackboard.data.course.size.CourseSize;
import blackboard.data.course.size.CourseSizeManager;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.KeyNotFoundException;

@Deprecated
public class CourseQuota
{
  // /////////////////////////////////////////////////////////////////////////
  //
  // Access Methods
  //
  // /////////////////////////////////////////////////////////////////////////

  protected CourseQuota(Course course) throws KeyNotFoundException
  {
    _course = course;
    // The null check runs before any field of the course is read, so a missing course is reported
    // as KeyNotFoundException rather than a NullPointerException.
    if (_course == null) {
      throw new KeyNotFoundException(" Course cannot be found");
    }

    if (_course != null) {
      // Only the COMMUNITY service level sets this flag; it selects the C-prefixed registry keys
      // here and in the enforcement and soft-limit methods.
      this._isOrg = _course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY;
    }

    // Unset keys default to -1. Long.valueOf parses the registry text, so a non-numeric value
    // throws NumberFormatException out of the constructor.
    _systemAbsoluteLimit = (_isOrg ? Long.valueOf(SystemRegistryUtil.getString("Cquota_abs_limit", "-1"))
        : Long.valueOf(SystemRegistryUtil.getString("Fquota_abs_limit", "-1")));

    _systemUploadLimit = (_isOrg ? Long.valueOf(SystemRegistryUtil.getString("Cquota_upload_limit", "-1"))
        : Long.valueOf(SystemRegistryUtil.getString("Fquota_upload_limit", "-1")));

    CourseSize courseSize;
    try {
      courseSize = CourseSizeManager.getInstance().loadByCourseId(_course.getId());
      this._currentCourseSize = courseSize.getSizeTotal();
    }
    catch (KeyNotFoundException e) {
      // A course with no size record counts as 0 bytes used, which replaces the field's initial
      // value.
      this._currentCourseSize = 0L;
    }
  }

  /**
   * Retrieves an instance of CourseQuota which will contain the information for the desired course
   * 
   * @param course
   *          the course
   * @return an instance of CourseQuota that contains the course size information for the desired course
   * @throws KeyNotFoundException
   *           when the course cannot be found
   */
  public static CourseQuota createInstance(Course course) throws KeyNotFoundException
  {
    return new CourseQuota(course);
  }

  public Course getCourse()
  {
    return _course;
  }

  public boolean getEnforceQuota()
  {
    String strUseSystemLimit = _isOrg ? SystemRegistryUtil.getString("Cquota_ind", "N") : SystemRegistryUtil
        .getString("Fquota_ind", "N");

    // Only Y, in any letter case, turns enforcement on; a missing key defaults to N, and any other
    // text also means off.
    if ("Y".equalsIgnoreCase(strUseSystemLimit)) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean getEnforceUploadLimit()
  {
    String strUseSystemLimit = _isOrg ? SystemRegistryUtil.getString("Cquota_upload_limit_ind", "N") : SystemRegistryUtil
        .getString("Fquota_upload_limit_ind", "N");

    if ("Y".equalsIgnoreCase(strUseSystemLimit)) {
      return true;
    }
    else {
      return false;
    }
  }

  public long getCourseSize()
  {
    return _currentCourseSize;
  }

  public long getSystemAbsoluteLimit()
  {
    return _systemAbsoluteLimit;
  }

  public long getSystemSoftLimit()
  {

    // Reads the registry on every call and overwrites the stored field each time, unlike the
    // absolute and upload limits, which are fixed when the instance is built.
    _systemSoftLimit = _isOrg ? Long.valueOf(SystemRegistryUtil.getString("Cquota_soft_limit", "-1"))
        : Long.valueOf(SystemRegistryUtil.getString("Fquota_soft_limit", "-1"));

    return _systemSoftLimit;

  }

  public long getSystemUploadLimit()
  {
    return _systemUploadLimit;
  }

  public long getCourseAbsoluteLimitRemainingSize()
  {
    // Example: limit 500 and size 620 give -120, which is clamped to 0. An unset system limit of
    // -1 with size 0 gives -1, which also returns 0.
    long lValue = getCourseAbsoluteLimit() - getCourseSize();

    return (lValue > 0) ? lValue : 0;
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // Private Methods
  //
  // /////////////////////////////////////////////////////////////////////////

  // Returns the course limit as read from the course.
  private long getCourseAbsoluteLimitFromCourse()
  {
    return this.getCourse().getAbsoluteLimit();
  }

  private long getCourseSoftLimitFromCourse()
  {
    return this.getCourse().getSoftLimit();
  }

  private long getCourseUploadLimitFromCourse()
  {
    return this.getCourse().getUploadLimit();
  }

  public long getCourseAbsoluteLimit()
  {
    // Both conditions are required. For example, with quota_override set to Y but a course limit
    // of 0, the system limit is returned.
    boolean overrideTest = "Y".equalsIgnoreCase(CourseRegistryUtil.getString(_course.getId(), "quota_override", "N"))
        && getCourseAbsoluteLimitFromCourse() > 0;
    long courseLimit = getCourseAbsoluteLimitFromCourse();
    long systemLimit = getSystemAbsoluteLimit();
    return overrideTest ? courseLimit : systemLimit;
  }

  public long getCourseSoftLimit()
  {
    // The soft limit uses the same quota_override flag as the absolute limit.
    return "Y".equalsIgnoreCase(CourseRegistryUtil.getString(_course.getId(), "quota_override", "N"))
        && getCourseSoftLimitFromCourse() > 0 ? getCourseSoftLimitFromCourse() : getSystemSoftLimit();
  }

  public long getCourseUploadLimit()
  {
    // The upload limit has its own quota_upload_override flag, so it can be overridden
    // independently of the other two limits.
    return "Y".equalsIgnoreCase(CourseRegistryUtil.getString(_course.getId(), "quota_upload_override", "N"))
        && getCourseUploadLimitFromCourse() > 0 ? getCourseUploadLimitFromCourse() : getSystemUploadLimit();
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // Instance Variables
  //
  // /////////////////////////////////////////////////////////////////////////

  private Course _course = null;
  private boolean _isOrg = false;

  private long _systemAbsoluteLimit = 0l;
  private long _systemSoftLimit = 0l;
  private long _systemUploadLimit = 0l;
  /**
   * Every instance the constructor completes replaces this value with either the loaded total or
   * 0.
   */
  private long _currentCourseSize = 1024l;

}
