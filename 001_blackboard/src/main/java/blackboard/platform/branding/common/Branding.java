package blackboard.platform.branding.common;

import blackboard.data.course.Course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.portal.data.PortalBranding;

import java.util.Calendar;

/**
 * A branding as the platform applies it: the stored branding (theme, color palette, course name
 * display) joined with the host name and role it is associated with.
 */
public class Branding extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(Branding.class);

  private String _name;
  private boolean _availableInd;
  private boolean _default;
  /**
   * Host name and role come from the association the branding is joined through, not from the
   * stored branding.
   */
  private String _hostName;
  private Id _roleId;
  private String _roleName;
  private Id _themeId;
  private Id _colorPaletteId;
  private PortalBranding.CourseNameUsageType _courseNameUsage;
  private Calendar _lastUpdated;
  /**
   * Id of that host-and-role association, distinct from the branding's own id.
   */
  private Id _brandAssociationId;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public boolean isAvailableInd()
  {
    return _availableInd;
  }

  public void setAvailableInd(boolean availableInd)
  {
    _availableInd = availableInd;
  }

  /**
   * @return true for the branding used when no other one applies
   */
  public boolean isDefault()
  {
    return _default;
  }

  public void setDefault(boolean isDefault)
  {
    _default = isDefault;
  }

  public String getHostName()
  {
    return _hostName;
  }

  public void setHostName(String hostName)
  {
    _hostName = hostName;
  }

  /**
   * @return the institution role the branding is associated with, or null for all roles
   */
  public Id getRoleId()
  {
    return _roleId;
  }

  public void setRoleId(Id roleId)
  {
    // Null stands for all roles, as getRoleId describes.
    _roleId = roleId;
  }

  public String getRoleName()
  {
    return _roleName;
  }

  public void setRoleName(String roleName)
  {
    _roleName = roleName;
  }

  public Id getThemeId()
  {
    return _themeId;
  }

  public void setThemeId(Id themeId)
  {
    _themeId = themeId;
  }

  public Id getColorPaletteId()
  {
    return _colorPaletteId;
  }

  public void setColorPaletteId(Id colorPaletteId)
  {
    _colorPaletteId = colorPaletteId;
  }

  /**
   * @return how course names are shown under the branding
   */
  public PortalBranding.CourseNameUsageType getCourseNameUsage()
  {
    return _courseNameUsage;
  }

  public void setCourseNameUsage(PortalBranding.CourseNameUsageType courseNameUsage)
  {
    _courseNameUsage = courseNameUsage;
  }

  /**
   * @return when the branding was last changed; never null
   */
  public Calendar getLastUpdated()
  {
    return _lastUpdated;
  }

  public void setLastUpdated(Calendar lastUpdated)
  {
    _lastUpdated = lastUpdated;
  }

  public Id getBrandAssociationId()
  {
    return _brandAssociationId;
  }

  public void setBrandAssociationId(Id brandAssociationId)
  {
    _brandAssociationId = brandAssociationId;
  }

  /**
   * @return the plain-text name of the course as this branding's course name usage shows it:
   *         id, title, "title (id)" or "id: title"; an empty string for no course
   */
  public String getCourseTitle(Course course)
  {
    if (course == null)
    {
      // A null course gives an empty string rather than null.
      return "";
    }
    // For course id "C1" titled "Math": COURSEID gives "C1", COURSENAMEANDID gives "Math (C1)",
    // COURSEIDANDNAME gives "C1: Math"; any other usage, null included, gives "Math".
    PortalBranding.CourseNameUsageType usage = getCourseNameUsage();
    if (usage == PortalBranding.CourseNameUsageType.COURSEID)
    {
      return course.getCourseId();
    }
    if (usage == PortalBranding.CourseNameUsageType.COURSENAMEANDID)
    {
      return course.getTitle() + " (" + course.getCourseId() + ")";
    }
    if (usage == PortalBranding.CourseNameUsageType.COURSEIDANDNAME)
    {
      return course.getCourseId() + ": " + course.getTitle();
    }
    // Also the fallback when no course name usage is set.
    return course.getTitle();
  }
}
