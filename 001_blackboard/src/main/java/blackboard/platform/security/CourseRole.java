package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Data class that represents a role in the system that can actually be assigned
 * to a user with respect to a Course. This role is inherited by the user in
 * relation to their course membership. This role is used in combination with
 * the entitlements data class to define what a user's access is with respect to
 * course context.
 * </p>
 */
@Cacheable
public class CourseRole
  extends BbObject
{
  private static final long serialVersionUID = 2610954738325657107L;
  public static final DataType DATA_TYPE = new DataType(CourseRole.class);
  public static final String RESOURCE_BUNDLE = "course_roles";
  private String _cachedOrgName = null;
  private String _cachedCourseName = null;

  /**
   * Section of Constants and pseudo-constants that are used to identify
   * particular roles to the system.
   * 
   */
  public enum Ident
  {
    Student("S"), Instructor("P"), Facilitator("BB_FACILITATOR"), 
    TeachingAssistant("T"), CourseBuilder("B"), 
    Grader("G"), Guest("U");
     
    /**
     * Keyed by constant name, not by the stored identifier; filled once by the static block below.
     */
    private static Map<String, CourseRole.Ident> _nameMap;

    private Ident(String identifier)
    {
      _identifier = identifier;
    }    
    
    /**
     * @param identName enum constant name
     * @return the matching role, or null if none
     */
    public static CourseRole.Ident fromName(String identName)
    {
      // Returns null for an unknown name, and also for null since the map is a HashMap.
      return _nameMap.get(identName);
    }

    public String getIdentifier () {
      return _identifier;
    }

    /**
     * Linear scan over the constants; returns null when nothing matches, including for null.
     */
    public static CourseRole.Ident fromIdentifier (String identifier) {
      for (CourseRole.Ident ident : CourseRole.Ident.values ()) {
        if (ident.getIdentifier ().equals (identifier))
          return ident;
      }
      return null;
    }

    public static boolean isStudent (String identifier) {
      return Student.getIdentifier ().equals (identifier);
    }
    public static boolean isGuest (String identifier) {
      return Guest.getIdentifier ().equals (identifier);
    }
    /**
     * Declared after the constants but set by the constructor, which runs when each constant is
     * created.
     */
    private String _identifier = null;

    /**
     * Runs after all constants exist, so values() is complete when the map is built.
     */
    static
    {
      Map<String, CourseRole.Ident> nameMap = new HashMap<String, CourseRole.Ident>();
      for (CourseRole.Ident ident : CourseRole.Ident.values())
      {
        nameMap.put(ident.toString(), ident);
      }
      _nameMap = Collections.unmodifiableMap(nameMap);
    }
  }

  /**
   * The role availability indicates where this particular role is available
   * to be assigned.
   * 
   */
  @EnumValueMapping(values={ "C", "O", "B", "N" })
  public enum RoleAvailability
  {
    Course, Organization, Both, None;

    public static CourseRole.RoleAvailability fromExternalString(String external)
    {
      for (CourseRole.RoleAvailability value : CourseRole.RoleAvailability.values())
      {
        String mapping = EnumValueMappingHelper.getMapping(value);

        // The mapping order C, O, B, N follows the declaration order of the constants.
        if (mapping.equals(external))
          return value;
      }

      // An unknown or null code falls back to Both rather than failing.
      return CourseRole.RoleAvailability.Both;
    }
  }

  public CourseRole()
  {
    // Name is not given a default here, unlike the other attributes.
    _bbAttributes.setString("Identifier", null);
    _bbAttributes.setString("CourseName", null);
    _bbAttributes.setString("OrgName", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsRemovable", true);
    _bbAttributes.setBoolean("IsActAsInstructor", false);
    _bbAttributes.setJavaEnum("CourseOrgFlag", CourseRole.RoleAvailability.Both);
    _bbAttributes.setLong("SortOrder", null);
  }

  /**
   * @return the string identifying this role
   */
  public String getIdentifier()
  {
    return _bbAttributes.getSafeString("Identifier");
  }

  /**
   * @param strIdentifier identifier to set
   */
  public void setIdentifier(String strIdentifier)
  {
    _bbAttributes.setString("Identifier", strIdentifier);
  }

  /**
   * 
   * @return name of this role
   */
  public String getPersistentName()
  {
    return _bbAttributes.getSafeString("Name");
  }

  /**
   * 
   * @return name of this role
   */
  public String getName()
  {
    // The stored name is used as a key into the course_roles bundle.
    return LocalizationUtil.getBundleString("course_roles", getPersistentName());
  }

  /**
   * 
   * @param name name to set
   */
  public void setName(String name)
  {
    _bbAttributes.setString("Name", name);
  }

  /**
   * 
   * @return name used within a course or course template
   */
  public String getPersistentCourseName()
  {
    return _bbAttributes.getSafeString("CourseName");
  }

  
  /**
   * @return course name
   */
  public String getCourseName()
  {
    return LocalizationUtil.getBundleString("course_roles", getPersistentCourseName());
  }

  /**
   * @return cached course name
   */
  public String getCachedCourseName()
  {
    // Computed once per object; a later setCourseName does not refresh the cached value.
    if(_cachedCourseName == null) {
      _cachedCourseName = getCourseName(); 
    }
    return _cachedCourseName;
  }
  /**
   * @param name name to set
   */
  public void setCourseName(String name)
  {
    _bbAttributes.setString("CourseName", name);
  }

  /**
   * 
   * @return name used within an organization
   */
  public String getPersistentOrgName()
  {
    return _bbAttributes.getSafeString("OrgName");
  }

  /**
   * @return organization name
   */
  public String getOrgName()
  {
    return LocalizationUtil.getBundleString("course_roles", getPersistentOrgName());
  }

  /**
   * @return cached org name
   */
  public String getCachedOrgName()
  {
    // Computed once per object; a later setOrgName does not refresh the cached value.
    if(_cachedOrgName == null) {
      _cachedOrgName = getOrgName(); 
    }
    return _cachedOrgName;
  }
  
  /**
   * @param name name to set
   */
  public void setOrgName(String name)
  {
    _bbAttributes.setString("OrgName", name);
  }

  /**
   * 
   * @return description of this role
   */
  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  /**
   * 
   * @param strDescription description to set
   */
  public void setDescription(String strDescription)
  {
    _bbAttributes.setString("Description", strDescription);
  }

  /**
   * 
   * @return the properly typed role availability (remapped java enum)
   */
  public RoleAvailability getRoleAvailability()
  {
    // Casting through the class throws ClassCastException if the stored enum is of another type.
    return CourseRole.RoleAvailability.class.cast(_bbAttributes.getJavaEnum("CourseOrgFlag"));
  }

  /**
   * 
   * @param flag availability flag to set
   */
  public void setRoleAvailability(CourseRole.RoleAvailability flag)
  {
    _bbAttributes.setJavaEnum("CourseOrgFlag", flag);
  }

  /**
   * 
   * @return True if this role can be assigned to a course enrollment
   */
  public boolean isAvailableForCourseEnrollment()
  {
    // Both counts for course as well as organization availability.
    return (getRoleAvailability() == CourseRole.RoleAvailability.Course) || (getRoleAvailability() == CourseRole.RoleAvailability.Both);
  }

  /**
   * 
   * @return True if this role can be assigned to an organization membership
   */
  public boolean isAvailableForOrgEnrollment()
  {
    return (getRoleAvailability() == CourseRole.RoleAvailability.Organization) || (getRoleAvailability() == CourseRole.RoleAvailability.Both);
  }

  /**
   * This flag indicates whether this role can be removed.
   * 
   * @return True if this role can be removed, otherwise false
   */
  public boolean isRemovable()
  {
    return _bbAttributes.getSafeBoolean("IsRemovable");
  }

  /**
   * @param rFlag flag to set
   */
  public void setRemovable(boolean rFlag)
  {
    _bbAttributes.setBoolean("IsRemovable", rFlag);
  }

  /**
   * @return True if someone in this role acts as an instructor.
   */
  public boolean isActAsInstructor()
  {
    return _bbAttributes.getSafeBoolean("IsActAsInstructor");
  }

  /**
   * 
   * @param actAsInstructor
   */
  public void setActAsInstructor(boolean actAsInstructor)
  {
    _bbAttributes.setBoolean("IsActAsInstructor", actAsInstructor);
  }

  /**
   * Sort order to be applied to roles in a list. Note this value returned
   * can be null.
   * 
   * @return sort order
   */
  public Long getSortOrder()
  {
    // Null when no sort order was ever set, which the constructor's default guarantees for new
    // roles.
    return _bbAttributes.getLong("SortOrder");
  }

  /**
   * @param lSortOrder sort order to set
   */
  public void setSortOrder(long lSortOrder)
  {
    _bbAttributes.setLong("SortOrder", lSortOrder);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // All checks run before throwing, so one exception reports every missing field together.
    if (StringUtil.isEmpty(getIdentifier()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Identifier value must be set."));
    }

    // The localized course name is checked, not the stored one.
    if ((isAvailableForCourseEnrollment()) && (StringUtil.isEmpty(getCourseName())))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "CourseName value must be set."));
    }

    if ((isAvailableForOrgEnrollment()) && (StringUtil.isEmpty(getOrgName())))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "OrgName value must be set."));
    }

    if (ve.getWarnings().size() > 0)
      throw ve;
  }
}
