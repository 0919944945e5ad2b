package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbLink;
import blackboard.data.BbObject;
import blackboard.data.TimeLimitExceptionType;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents a member of a specified course.
 *
 */
@PublicAPI
@Cacheable
public class CourseMembership extends BbObject implements Available, Validatable 
{
  public enum RoleBucket
  {
    UNSET(""),                   // unset value that need to be filled by caller
    TEACHING("TEACHING"),        // Identify instructor roles
    SUPPORTING("SUPPORTING"),    // Identify supporting roles e.g. librarian, tutor
    TAKING("TAKING"),            // Identify student roles
    VISITING("VISITING"),        // Identify default roles e.g guest
    NOT_SUPPORTED("ROLEBUCKET_NOT_SUPPORTED");

    
    private final String _roleBucket;
    
    private RoleBucket(String roleBucket)
    {
      _roleBucket = roleBucket;
    }
    
    @Override
    public String toString()
    {
      return _roleBucket;
    }
    
    public static RoleBucket fromString(String target)
    {
      // A null string maps to UNSET. Surrounding whitespace is ignored, so " TAKING " gives
      // TAKING. Any other unmatched text gives NOT_SUPPORTED, and an empty or blank string matches
      // UNSET's empty value.
      if (null == target)
        return UNSET;
      
      target = target.trim();
      
      for (RoleBucket roleBucket : RoleBucket.values())
      {
        if (roleBucket.toString().equals(target))
          return roleBucket;
      }
      
      return NOT_SUPPORTED;
    }
    
    public static RoleBucket fromCourseRole(CourseRole role)
    {
      // The checks run in order, so any role that acts as instructor is TEACHING, even a
      // student-like custom role. Roles that match no other check fall into SUPPORTING.
      if (null == role)
        return UNSET;
      else if (role.isActAsInstructor())
        return TEACHING;
      else if (role.getIdentifier().equals(CourseRole.Ident.Student.getIdentifier()))
        return TAKING;
      else if (role.getIdentifier().equals(CourseRole.Ident.Guest.getIdentifier()))
        return VISITING;
      else
        return SUPPORTING;
    }
    
    /**
     * A new mutable list is built on each call, holding neither UNSET nor NOT_SUPPORTED.
     */
    public static List<RoleBucket> getSortList()
    {
      List<RoleBucket> sortList = new ArrayList<RoleBucket>();
      
    // Higher ranked role has higher priority and will be listed first
      sortList.add(TEACHING);
      sortList.add(SUPPORTING);
      sortList.add(TAKING);
      sortList.add(VISITING);
      
      return sortList;
    }
  }

  @JsonSerialize(using = Role.Serializer.class)
  @JsonDeserialize(using = Role.DeserializerFactory.class)
  public static final class Role extends BbEnum implements Entitled, Serializable
  {

    private static final long serialVersionUID = -7082818407700724735L;
    /*
     * the precedence values are here so that roles can be sorted in an array
     * from highest precedence to lowest. it's simpler to specify a value than
     * calculate it so that values can be aligned with bb fixed roles
     */
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_0 = 0;
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_5 = 5;
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_10 = 10;
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_20 = 20;
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_30 = 30;
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_40 = 40;
    private static final int COURSE_MEMBERSHIP_PRECEDENCE_50 = 50;

    /**
     * Just like a regular bbenum but the object itself knows what it precedes
     * other roles by being explicit values of precedence. this lets you sort an
     * array of this and to prevent adding more course membership roles from
     * being difficult (you're increasing instead of reordering existing values
     * when possible)
     * 
     * @param enumFieldName
     */
    public Role(String enumFieldName, int precedence, String identifier)
    {
      super(enumFieldName);
      _precedence = precedence;
      _identifier = identifier;
    }

    public static final Role INSTRUCTOR = new Role("INSTRUCTOR",
        COURSE_MEMBERSHIP_PRECEDENCE_0,
        CourseRole.Ident.Instructor.getIdentifier());

    public static final Role FACILITATOR = new Role("BB_FACILITATOR",
        COURSE_MEMBERSHIP_PRECEDENCE_5,
        CourseRole.Ident.Facilitator.getIdentifier());

    public static final Role TEACHING_ASSISTANT = new Role("TEACHING_ASSISTANT",
        COURSE_MEMBERSHIP_PRECEDENCE_10,
        CourseRole.Ident.TeachingAssistant.getIdentifier());

    public static final Role COURSE_BUILDER = new Role("COURSE_BUILDER",
        COURSE_MEMBERSHIP_PRECEDENCE_20,
        CourseRole.Ident.CourseBuilder.getIdentifier());

    public static final Role GRADER = new Role("GRADER",
        COURSE_MEMBERSHIP_PRECEDENCE_30,
        CourseRole.Ident.Grader.getIdentifier());

    public static final Role STUDENT = new Role("STUDENT",
        COURSE_MEMBERSHIP_PRECEDENCE_40,
        CourseRole.Ident.Student.getIdentifier());

    public static final Role GUEST = new Role("GUEST",
        COURSE_MEMBERSHIP_PRECEDENCE_50,
        CourseRole.Ident.Guest.getIdentifier());

    /**
     * NONE and DEFAULT both resolve to STUDENT rather than to separate roles.
     */
    public static final Role NONE = (Role)defineAlias(STUDENT);

    public static final Role DEFAULT = (Role)defineDefault(STUDENT);
    
    private final int _precedence;
    private final String _identifier;
    private CourseRole _dbRole = null;

    public int comparePrecedence(Role role)
    {
      // Negative means this role ranks higher, for example INSTRUCTOR (0) against STUDENT (40)
      // gives -40.
      return _precedence - role._precedence;
    }

    @Override
    public Entitlements getEntitlements()
    {
      return SecurityDbUtil.getEntitlementDbLoader().loadByCourseRole(this);
    }
    
    public CourseRole getDbRole()
    {
      // The db role is loaded lazily. A failed load leaves it null, so each later call retries and
      // logs again.
      if (_dbRole == null)
      {
        try
        {
          _dbRole = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(this);
        }
        catch (PersistenceException e)
        {
          LogServiceFactory.getInstance().logRecurringError("Failed to find db backing role for "+_identifier, e);
        }
      }
        
      return _dbRole;
    }
    
    /**
     * @return all the course membership roles, including custom roles
     */
    public static Role[] getAllCourseRoles()
    {
      return getValues();
    }

    /*
     * returns all roles, fixed roles first, using the cached custom roles
     */
    public static Role[] getValues()
    {
      return getValues(false);
    }

    /**
     * Loads the removable roles and stores them in the context cache.
     */
    private static List<CourseRole> refreshRemoveableRolesCache() throws PersistenceException
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      List<CourseRole> newRoles = CourseRoleDbLoader.Default.getInstance().loadRemovable();
      ctx.setAttribute("removable_roles", newRoles);
      return newRoles;
    }

    /**
     * Load the roles, fixed roles first and custom roles after. If the persist layer throws an exception
     * the fall back is to the fixed roles.
     * 
     * @param forceReload
     *          should the cache for this be thrown away and reloaded
     * @return the roles
     */
    public static Role[] getValues(boolean forceReload)
    {
      Role[] fixedRoles = (Role[]) BbEnum.getValues(Role.class);
      List<CourseRole> newRoles = null;
      try
      {
        // forceReload skips the context cache and always queries the removable roles, which also
        // replaces the cached list.
        if (forceReload)
        {
          newRoles = refreshRemoveableRolesCache();
        }
        else
        {
          Context ctx = ContextManagerFactory.getInstance().getContext();
          // This reads the same context attribute that refreshRemoveableRolesCache writes with the
          // literal "removable_roles". The two keys must stay equal or the cache is never hit.
          newRoles = (List<CourseRole>) ctx.getAttribute(REMOVABLE_ROLES_KEY);
          if (newRoles == null)
           newRoles = refreshRemoveableRolesCache();
        }
      }
      catch (PersistenceException pe)
      {
        // The error is logged only when the installation is not known to be remote. Any failure
        // while checking counts as not remote, so it is then logged.
        boolean runningInRemoteClient = false;
        try 
        {
          runningInRemoteClient = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getIsRemote();
        }
        catch(Exception e)
        {
          // ignore all errors checking if we're remote. we just want a hint
        }
        if (!runningInRemoteClient)
          LogServiceFactory.getInstance().logError("Error loading additional CourseRole objects", pe);
      }
        
      // A null or empty custom list, including one left null after a load failure, falls back to
      // the fixed roles only.
      if ((newRoles == null || newRoles.isEmpty()))
      {
        return fixedRoles;
      }
      else
      {
        ArrayList<Role> roles = new ArrayList<Role>();
        
        // fixed roles are always first, and preceded custom role instances
        for (Role role : fixedRoles)
          roles.add(role);
        
        for (CourseRole role : newRoles)
        {
          // A custom role gets precedence 100, twice the lowest fixed precedence. So
          // comparePrecedence sorts every custom role after GUEST (50) and ties all custom roles
          // with each other.
          roles.add(new Role(role.getIdentifier(), COURSE_MEMBERSHIP_PRECEDENCE_50 * 2,
                             role.getIdentifier()));
        }
        return roles.toArray(new Role[roles.size()]);
      }
    }

    public static void clearContextRoleCache()
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      ctx.setAttribute(REMOVABLE_ROLES_KEY, null);
    }

    public static Role fromExternalString(String externalString) throws IllegalArgumentException
    {
      try
      {
        return (Role) BbEnum.fromExternalString(externalString, Role.class);
      }
      catch (IllegalArgumentException iae)
      {
        // On failure the text after the last ':' is treated as a role identifier. A string with no
        // ':' is used whole, since lastIndexOf returns -1 and substring starts at 0.
        String fieldName = externalString.substring(externalString.lastIndexOf(':') + 1);
        return mapToUserCourseRole(fieldName);
      }
    }

    public static Role fromIdentifier(String identifier)
    {
      // The cached roles are tried first. Only on a miss is the cache reloaded and searched again,
      // so a newly created custom role is found without a manual clear.
      Role role = getIdentifier(identifier, getValues());
      if (role == null)
        role = getIdentifier(identifier, getValues(true));

      return role;
    }

    private static Role getIdentifier(String identifier, Role[] roles)
    {
      for (Role role : roles)
        if (StringUtil.isEqualIgnoreCase(role.getIdentifier(), identifier))
          return role;

      return null;
    }

    public static Role fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (Role) fromFieldName(fieldName, Role.class);
    }

    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
    {
      return fromFieldName(fieldName, enumClass, false);
    }

    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass, boolean returnDefault)
        throws IllegalArgumentException
    {
      try
      {
        return BbEnum.fromFieldName(fieldName, enumClass, returnDefault);
      }
      catch (IllegalArgumentException ie)
      {
        return mapToUserCourseRole(fieldName, returnDefault);
      }
    }

    public String getIdentifier()
    {
      return _identifier;
    }

    /**
     * Checks against the identifiers of all roles
     * 
     * @param identifier
     *          identifier for a CourseMembership.Role
     * @return the matching Role, or a new Role with this identifier if none matches
     */
    public static Role mapToUserCourseRole(String identifier)
    {
      return mapToUserCourseRole(identifier, true);
    }

    public static Role mapToUserCourseRole(String identifier, boolean returnDefault)
    {
      Role[] builtinRoles = Role.getValues();

      for (Role role : builtinRoles)
      {
        if (role.getIdentifier().equalsIgnoreCase(identifier))
        {
          return role;
        }
      }

      // With returnDefault, any unknown identifier yields a new Role with precedence 100 and no
      // database check. This makes getRole never return null for a stored string.
      if (returnDefault)
        return new Role(identifier, Role.COURSE_MEMBERSHIP_PRECEDENCE_50 * 2, identifier);

      // Check against custom roles beyond fixed course membership
      try
      {
        // Without returnDefault, the identifier must exist in the database. Otherwise the result
        // is null, as it also is on KeyNotFoundException or a logged PersistenceException.
        CourseRole customRole = CourseRoleDbLoader.Default.getInstance().loadByIdentifier(identifier);
        if (customRole == null)
          return null;

        Role newRole = new Role(customRole.getIdentifier(), Role.COURSE_MEMBERSHIP_PRECEDENCE_50 * 2, customRole.getIdentifier());
        Context ctx = ContextManagerFactory.getInstance().getContext();
        // A role found here is appended to the cached list, if one is cached, so later getValues
        // calls include it without a reload.
        List<CourseRole> newRoles = (List<CourseRole>) ctx.getAttribute(REMOVABLE_ROLES_KEY);
        if (newRoles != null)
          newRoles.add(customRole);
        return newRole;
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError(String.format("Failed attempt to map a non-existent custom course role with identifier [%s]", identifier), e);
      }

      return null;
    }

    @Override
    public boolean equals(Object obj)
    {
      // Equality, hashCode and compareTo use only the field name, so custom roles built separately
      // with the same identifier are equal. compareTo orders by name, not by precedence.
      if (obj != null && obj instanceof Role)
      {
        Role role = (Role) obj;
        return (role.toFieldName().equals(this.toFieldName()));
      }

      return false;
    }

    @Override
    public int compareTo(Object obj)
    {
      if (obj == null)
        return 1;
      // compareTo throws ClassCastException for a non-Role argument and returns 1 for null.
      Role target = (Role) obj;
      return (this.toFieldName().compareTo(target.toFieldName()));
    }

    @Override
    public int hashCode()
    {
      return (this.toFieldName().hashCode());
    }

    public static class Serializer extends JsonSerializer<Role>
    {

      @Override
      public void serialize(Role value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
          JsonProcessingException
      {
        // Roles are written as their identifier, not the field name. RoleDeserializer reads them
        // back through fromIdentifier.
        jgen.writeString(value.getIdentifier());
      }

    }

    public static class DeserializerFactory extends BbEnum.DeserializerFactory
    {

      @Override
      public JsonDeserializer<BbEnum> createContextual(DeserializationContext ctxt, BeanProperty property)
          throws JsonMappingException
      {
        return new RoleDeserializer(Role.class);
      }

    }

    /**
     * This deserializer should be used to support deserization for Course Role where identifier value is used.
     */
    public static class RoleDeserializer extends BbEnum.Deserializer
    {

      public RoleDeserializer(Class<Role> courseRoleClass)
      {
        super(courseRoleClass);
      }

      @Override
      public BbEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws JsonParseException, IOException
      {
        BbEnum result = null;
        try
        {
          // Lookup ignores case and may reload the custom role cache. Unknown text throws
          // IllegalArgumentException instead of returning null.
          result = Role.fromIdentifier(jp.getText());
        }
        catch (SecurityException | IllegalArgumentException e)
        {
          result = null;
        }

        if (result == null)
          // Does not make any sense to set the value to be "null" or "Unknown" like in other role deserializations from context of course membership
          throw new IllegalArgumentException(String.format("could not deserialize %s into a Course Role", jp.getText()));

        return result;
      }

    }
  }
  
  /**
   * hold an ident and value for counting roles when doing count
   */
  public static final class CourseMembershipCount
  {
    private Long count;
    private CourseRole.Ident courseRoleIdent;
    private String ident;
    private CourseRole courseRole;
    
    public Long getCount()
    {
      return count;
    }
    public void setCount(Long count)
    {
      this.count = count;
    }
    public CourseRole.Ident getCourseRoleIdent()
    {
      return courseRoleIdent;
    }
    public void setCourseRoleIdent(CourseRole.Ident courseRoleIdent)
    {
      this.courseRoleIdent = courseRoleIdent;
    }
    public CourseRole getCourseRole()
    {
      return courseRole;
    }
    public void setCourseRole(CourseRole courseRole)
    {
      this.courseRole = courseRole;
    }
    public String getIdent()
    {
      return ident;
    }
    public void setIdent(String ident)
    {
      this.ident = ident;
    }
  }

  /**
   * holds the counts of memberships with accommodations
   */
  public static final class CourseAccommodationCount
  {
    private Long count;
    private Long dueDateAccommodationCount;
    private Long timeLimitAccommodationCount;
    private Long withAccommodationCount;
    
    public Long getCount()
    {
      return count;
    }
    public void setCount(Long count)
    {
      this.count = count;
    }
    public Long getDueDateAccommodationCount()
    {
      return dueDateAccommodationCount;
    }
    public void setDueDateAccommodationCount(Long dueDateAccommodationCount)
    {
      this.dueDateAccommodationCount = dueDateAccommodationCount;
    }
    public Long getTimeLimitAccommodationCount()
    {
      return timeLimitAccommodationCount;
    }
    public void setTimeLimitAccommodationCount(Long timeLimitAccommodationCount)
    {
      this.timeLimitAccommodationCount = timeLimitAccommodationCount;
    }
    public Long getWithAccommodationCount()
    {
      return withAccommodationCount;
    }
    public void setWithAccommodationCount(Long withAccommodationCount)
    {
      this.withAccommodationCount = withAccommodationCount;
    }
  }
  
  public static enum DueDateExceptionType {
    Limited, Unlimited, Normal;
    public static boolean isExcepted(DueDateExceptionType value)
    {
      // A null value counts as not excepted, the same as Normal.
      return value != null && value != Normal;
    }
    
    public static DueDateExceptionType fromInteger(Integer value)
    {
      // A null stored value means no accommodation. Zero or any negative number means unlimited,
      // and any positive number means limited, whatever its size.
      if (null == value)
        return Normal;
      else if (value <= 0)
        return Unlimited;
      else
        return Limited;
    }
    
    public static Integer toInteger(DueDateExceptionType value)
    {
      // Limited always writes 172800 seconds (2 * 24 * 60 * 60), so a custom positive duration is
      // lost on a round trip through the enum. A null argument maps to null, meaning Normal.
      if (value == Limited)
        return DEFAULT_DUE_DATE_EXCEPTION_DURATION;
      else if (value == Unlimited)
        return 0;
      else
        return null;      
    }
  }

  
  
  private static final long serialVersionUID = 1985466685312845611L;

  // The value written to the database for the "Limited" due date exception is DEFAULT_DUE_DATE_EXCEPTION_DURATION
  private static final int DEFAULT_DUE_DATE_EXCEPTION_DURATION = 2 * 24 * 60 * 60; // 2 days worth of seconds

  public static final DataType DATA_TYPE = new DataType(CourseMembership.class);

  public static final int COLOR_INDEX_NOT_DEFINED = -1;

  public static final String REMOVABLE_ROLES_KEY = "removable_roles";

  public CourseMembership()
  {
    _bbAttributes.setId("UserId", Id.UNSET_ID);
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("Role", Role.DEFAULT.getIdentifier());
    _bbAttributes.setObject("FavoriteLinks", new BbList<BbLink>(BbLink.class));
    _bbAttributes.setObject("ImageFile", BbFile.UNSET_FILE);
    _bbAttributes.setString("Introduction", null);
    _bbAttributes.setString("Notes", null);
    _bbAttributes.setString("PersonalInfo", null);
    _bbAttributes.setBoolean("HasCartridgeAccess", false);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setBoolean("ReceiveEmail", true);
    _bbAttributes.setBoolean("IncludedInRoster", true);
    _bbAttributes.setBoolean("IsLimitedGrader", false);
    _bbAttributes.setInteger("DisplayOrder", null);
    _bbAttributes.setInteger("RowStatus", 0);
    //cache the status as enabled. use this cache to to check the status of enrollment and course
    _bbAttributes.setInteger("RowStatusCache", 0);
    //used when course is disabled, cache the row status to this field;
    //when enable the course, get the row status from this field, make the enrollment status to be enabled and set this field to be disabled
    _bbAttributes.setInteger("RowStatusCrsDisable", 0);
    _bbAttributes.setCalendar("EnrollmentDate", null);
    _bbAttributes.setCalendar("LastAccessDate", null);
    _bbAttributes.setCalendar("BypassCourseAvailabilityUntil", null);
    _bbAttributes.setId("ChildCourseId", Id.UNSET_ID);
    _bbAttributes.setInteger("ColorIndex", 0);
    _bbAttributes.setBoolean("UserHasHidden", false);
    _bbAttributes.setInteger("DueDateAccommodation", null);
    _bbAttributes.setObject("TimeLimitAccommodation", null);
    _bbAttributes.setObject("User");
    _bbAttributes.setString("BatchUID", null);
  }

  /**
   * Get the value of UserId
   * 
   * @return value of UserId
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId("UserId");
  }

  /**
   * Set the value of UserId.
   * 
   * @param iUserId
   *          Value to assign to UserId.
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId("UserId", iUserId);
  }

  /**
   * Get the display order.
   * 
   * @return the display order
   */
  public Integer getDisplayOrder()
  {
    return _bbAttributes.getInteger("DisplayOrder");
  }

  /**
   * Set the value of displayOrder.
   * 
   * @param displayOrder
   *          Value to assign to displayOrder.
   */
  public void setDisplayOrder(Integer displayOrder)
  {
    _bbAttributes.setInteger("DisplayOrder", displayOrder);
  }

  /**
   * Get the value of CourseId
   * 
   * @return value of CourseId
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }

  /**
   * Set the value of CourseId.
   * 
   * @param iCourseId
   *          Value to assign to CourseId.
   */
  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId("CourseId", iCourseId);
  }

  /**
   * Get the value of DataSourceId
   * 
   * @return value of DataSourceId
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId("DataSourceId");
  }

  /**
   * Set the value of DataSourceId.
   * 
   * @param iDataSourceId
   *          Value to assign to DataSourceId.
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.data.Available#getIsAvailable()
   */
  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.data.Available#setIsAvailable(boolean)
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }
  
  public boolean getIsCourseBypassed() {
    Calendar bypass = getBypassDate();
    // Bypass holds only while the stored date is still in the future and the membership is
    // available. A null date never bypasses.
    if(bypass != null && bypass.after(Calendar.getInstance()) && getIsAvailable()) {
      return true;
    }
    return false;
  }
  
  public Calendar getBypassDate(){
    return _bbAttributes.getCalendar("BypassCourseAvailabilityUntil");
  }
  
  public void setBypassDate(Calendar bypassCourseAvailabilityUntil){
    _bbAttributes.setCalendar("BypassCourseAvailabilityUntil", bypassCourseAvailabilityUntil);
  }

  /**
   * Get the value of Role
   * 
   * @return value of Role
   */
  public Role getRole()
  {
    // This never returns null for a stored identifier, because unknown identifiers become new Role
    // objects. A null stored value, though, throws in mapToUserCourseRole.
    return Role.mapToUserCourseRole(_bbAttributes.getString("Role"));
  }

  /**
   * Set the value of Role.
   * 
   * @param eRole
   *          Value to assign to Role.
   */
  public void setRole(Role eRole)
  {
    // A null role is stored as the default, STUDENT.
    Role role = (null == eRole ? Role.DEFAULT : eRole);
    _bbAttributes.setString("Role", role.getIdentifier());
  }

  public void parseAndSetRole(String strTemp)
  {
    Role[] courseRoles = Role.getAllCourseRoles();
    for (Role courseRole : courseRoles)
    {
      // This matches either the field name or the identifier, case-sensitively. Anything else,
      // including null, falls back to STUDENT.
      if ((StringUtil.isEqual(strTemp, courseRole.toFieldName()))
          || (StringUtil.isEqual(strTemp, courseRole.getIdentifier())))
      {
        setRole(courseRole);
        return;
      }
    }

    setRole(Role.DEFAULT);
  }

  /**
   * @return roles recorded in database, so that it can also handle roles created through API. <br/>
   *         Built-in roles' identifiers are the same with the identifiers defined in database.
   */
  public String getRoleAsString()
  {
    String role = XmlUtil.writeBbEnum(getRole());
    // If the XML enum form is empty, the raw identifier is used, which covers custom roles.
    return (StringUtil.notEmpty(role) ? role : getRole().getIdentifier());
  }
  
  /**
   * gets identifers from roles
   */
  public static List<String> getRoleIdentifers(List<Role> roles)
  {
    List<String> courseRoles = new ArrayList<String>();
    for(Role role : roles)
    {
      courseRoles.add(role.getIdentifier());
    }
    
    return courseRoles;
  }

  /**
   * Whether Item files should have URLs available
   * 
   * @return Whether Item files should have URLs available.
   */
  public boolean getHasCartridgeAccess()
  {
    return _bbAttributes.getSafeBoolean("HasCartridgeAccess");
  }

  /**
   * Set whether Item files should have URLsavailable..
   * 
   * @param bHasCartridgeAccess
   *          Value to assign to _bHasCartridgeAccess
   */
  public void setHasCartridgeAccess(boolean bHasCartridgeAccess)
  {
    _bbAttributes.setBoolean("HasCartridgeAccess", bHasCartridgeAccess);
  }

  /**
   * Get whether instructors can send email to the user
   * 
   * @return Whether instructors can send email to the user
   */
  public boolean getReceiveEmail()
  {
    return _bbAttributes.getSafeBoolean("ReceiveEmail");
  }

  /**
   * set whether instructors can send email to the user
   * 
   * @param bReceiveEmail
   *          whether instructors can send email to the user
   */
  public void setReceiveEmail(boolean bReceiveEmail)
  {
    _bbAttributes.setBoolean("ReceiveEmail", bReceiveEmail);
  }

  /**
   * Get whether the user is included in the course roster.
   * 
   * @return Whether the user is included in the course roster.
   */
  public boolean getIncludedInRoster()
  {
    return _bbAttributes.getSafeBoolean("IncludedInRoster");
  }

  /**
   * Set whether the user is included in the course roster.
   * 
   * @param bIncludedInRoster
   *          whether the user is included in the course roster.
   */
  public void setIncludedInRoster(boolean bIncludedInRoster)
  {
    _bbAttributes.setBoolean("IncludedInRoster", bIncludedInRoster);
  }
  
  /**
   * Get whether the user is a limited grader in the course
   * 
   * @return boolean true if user is a limited grader in the course, false otherwise
   */
  public boolean getIsLimitedGrader()
  {
    return _bbAttributes.getSafeBoolean("IsLimitedGrader");
  }
  
  /**
   * Set whether the user is a limited grader in the course
   * 
   * @param bLimitedGrader whether the user is a limited grader in the course
   */
  public void setIsLimitedGrader(boolean bLimitedGrader)
  {
    _bbAttributes.setBoolean("IsLimitedGrader", bLimitedGrader);
  }

  /**
   * Get the Deu Date Exception Type value. This is turned into an enumerated
   * value. The integer value is null for no accommodation, negative values or
   * zero for unlimited, and positive values for limited accommodations.
   * 
   * @return the Due Date Exception Type for the course membership
   */
  public DueDateExceptionType getDueDateExceptionType()
  {
    return DueDateExceptionType.fromInteger(_bbAttributes.getInteger("DueDateAccommodation"));
  }

  /**
   * Set the value of the Due Date Exception Type. This is stored as an integer
   * in the database. The argument is converted to an integer depending upon the
   * value. A null indicates no accommodation, zero indicates an unlimited
   * accommodation, and a value of 2 days for a limited accommodation.
   * 
   * @param flag
   *          a DueDateExceptionType enumerator for the exception type
   */
  public void setDueDateExceptionType(DueDateExceptionType flag)
  {
    _bbAttributes.setInteger("DueDateAccommodation", DueDateExceptionType.toInteger(flag));
  }

  /**
   * Get the Time Limit Accommodation string for time limit exception types found in the
   * system. The value will match a case-insenstive value for the
   * TimeLimitExceptionType object. Will always return a string value.
   * 
   * @return the TimeLimitExceptionType for the course membership
   */
  public String getTimeLimitExceptionType()
  {
    Object timeLimitExceptionTypeAttributes = _bbAttributes.getObject("TimeLimitAccommodation");
    if(timeLimitExceptionTypeAttributes != null){
      TimeLimitExceptionType _timeLimitExceptionTypeObject = (TimeLimitExceptionType) timeLimitExceptionTypeAttributes;
      return _timeLimitExceptionTypeObject.getStrValue();
    }
    // With no stored value, this returns the string of a default-constructed
    // TimeLimitExceptionType, so the result is never taken from a null object.
    return (new TimeLimitExceptionType()).getStrValue();
  }

  /**
   * Set the value of the Time Limit Exception Type. Accepted string values are set 
   * in <link>blackboard.data.TimeLimitExceptionType</link>.
   * 
   * @param flag a string representing a time limit exception type/accommodation
   */
  public void setTimeLimitExceptionType(String flag)
  {
    TimeLimitExceptionType _timeLimitExceptionTypeObject = new TimeLimitExceptionType(flag);
    _bbAttributes.setObject("TimeLimitAccommodation", _timeLimitExceptionTypeObject);
  }

  /**
   * Get the raw value of the Due Date Exception. The integer value is null for
   * no accommodation, negative values or zero for unlimited, and positive values
   * for limited accommodations.
   * 
   * @return the Due Date Exception for the course membership
   */
  public Integer getDueDateException()
  {
    return _bbAttributes.getInteger("DueDateAccommodation");
  }

  /**
   * Set the raw value of the Due Date Exception. This is stored as an integer
   * in the database. A null indicates no accommodation, zero or a negative value
   * an unlimited accommodation, and a positive value a limited accommodation.
   * 
   * @param value
   *          the number of seconds for the exception type
   */
  public void setDueDateException(Integer value)
  {
    _bbAttributes.setInteger("DueDateAccommodation", value);
  }

  /**
   * check whether need to fix the enrollment row status cache;
   * this method is for the destructive changes where user can't access the old object;
   * when changing the row status, call this method to get the value of old object.
   */
  public boolean needToFixEnrollmentCacheStatus(CourseMembership old)
  {
    // The cast assumes RowStatus is set and throws NullPointerException if it is null. Without an
    // old object, the comparison is made against this object's own cache.
    int newRowStatus = _bbAttributes.getInteger("RowStatus").intValue();
    if (old != null)
      return newRowStatus != old.getBbAttributes().getInteger("RowStatusCache").intValue();
    else
      return newRowStatus != _bbAttributes.getInteger("RowStatusCache").intValue();
  }

  /**
   * Favorite Links are no longer used.
   */
  @Deprecated
  public BbList<BbLink> getFavoriteLinks()
  {
    return (BbList<BbLink>) _bbAttributes.getObject("FavoriteLinks");
  }

  /**
   * Favorite Links are no longer used.
   */
  @Deprecated
  public void setFavoriteLinks(BbList<BbLink> favoriteLinks)
  {
    _bbAttributes.setObject("FavoriteLinks", favoriteLinks);
  }

  /**
   * Favorite Links are no longer used.
   */
  @Deprecated
  public void appendFavoriteLink(BbLink favoriteLink)
  {
    BbList<BbLink> list = (BbList<BbLink>) _bbAttributes.getObject("FavoriteLinks");
    // A null list is replaced with a new one and stored, so the appended link is kept.
    if (list == null)
    {
      list = new BbList<BbLink>(BbLink.class);
      _bbAttributes.setObject("FavoriteLinks", list);
    }

    list.add(favoriteLink);
  }

  /**
   * Get the User's customized icon for favorite links.
   */
  @Deprecated
  public BbFile getImageFile()
  {
    return (BbFile) _bbAttributes.getObject("ImageFile");
  }

  /**
   * set the User's customized icon for favorite links.
   */
  @Deprecated
  public void setImageFile(BbFile imageFile)
  {
    _bbAttributes.setObject("ImageFile", imageFile);
  }

  /**
   * Get the user's introduction.
   */
  @Deprecated
  public String getIntroduction()
  {
    return _bbAttributes.getSafeString("Introduction");
  }

  /**
   * set the user's introduction.
   */
  @Deprecated
  public void setIntroduction(String strIntroduction)
  {
    _bbAttributes.setString("Introduction", strIntroduction);
  }

  /**
   * Get the personal info.
   */
  @Deprecated
  public String getPersonalInfo()
  {
    return _bbAttributes.getSafeString("PersonalInfo");
  }

  /**
   * set the personal info.
   */
  @Deprecated
  public void setPersonalInfo(String strPersonalInfo)
  {
    _bbAttributes.setString("PersonalInfo", strPersonalInfo);
  }

  /**
   * Get user's notes.
   */
  @Deprecated
  public String getNotes()
  {
    return _bbAttributes.getSafeString("Notes");
  }

  /**
   * set user's notes.
   */
  @Deprecated
  public void setNotes(String strNotes)
  {
    _bbAttributes.setString("Notes", strNotes);
  }

  /**
   * Get when the user was added to the course.
   * 
   * @return the date when the user was added to the course
   */
  public Calendar getEnrollmentDate()
  {
    return _bbAttributes.getCalendar("EnrollmentDate");
  }

  /**
   * set the date when the user was added to the course.
   * 
   * @param cEnrollmentDate
   *          when the user was added to the course.
   */
  public void setEnrollmentDate(Calendar cEnrollmentDate)
  {
    _bbAttributes.setCalendar("EnrollmentDate", cEnrollmentDate);
  }

  /**
   * get the date when the user last accessed the course.
   * 
   * @return the date when the user last accessed the course
   */
  public Calendar getLastAccessDate()
  {
    return _bbAttributes.getCalendar("LastAccessDate");
  }

  /**
   * set the date when the user last accessed the course.
   * 
   * @param cLastAccessDate
   *          when the user last accessed the course
   */
  public void setLastAccessDate(Calendar cLastAccessDate)
  {
    _bbAttributes.setCalendar("LastAccessDate", cLastAccessDate);
  }

  /**
   * Get the value of Child Course Id.
   * 
   * @return value of the Child Course Id.
   */
  public Id getChildCourseId()
  {
    return _bbAttributes.getSafeId("ChildCourseId");
  }

  /**
   * Set the value of the Child Course Id.
   * 
   * @param courseId
   *          Id to be set.
   */
  public void setChildCourseId(Id courseId)
  {
    _bbAttributes.setId("ChildCourseId", courseId);
  }

  public User getUser()
  {
    // The attribute can hold a User set by setUser or a memoized Supplier set by the event hook.
    // This cast assumes a User and is not written to handle the Supplier case.
    User u = (User) _bbAttributes.getObject("User");
    // _hookUserEvent keeps the subscription to one per instance. It is transient, so a
    // deserialized copy can subscribe again.
    if(u != null && !_hookUserEvent) {
      _hookUserEvent = true;
      // Subscribes once, on the first call that finds a User object. When a persisted User with
      // this membership's user id changes, the cached object is swapped for a memoized loader so
      // the next read reloads it. The listener is never removed.
      EventBus.on(new PersistEvent(User.DATA_TYPE), p->{
        if(Objects.equals(getUserId(), ((User)p.getPayload()).getId())) {
          _bbAttributes.setObject("User", Suppliers.memoize(()->{
            try
            {
              // A PersistenceException is swallowed, and the supplier then yields null for the
              // lifetime of that memoized value.
              return UserDbLoader.Default.getInstance().loadById(getUserId());
            } catch (PersistenceException e)
            {
            }
            return null;
          }));
        }
      });
    }
    return u;
  }
  
  public void setUser(User user) {
    // A null user throws NullPointerException here before anything is stored. The id is copied
    // first so getUserId and the event hook match the cached User.
    setUserId(user.getId());
    _bbAttributes.setObject("User", user);
  }
  
  public String getBatchUID()
  {
    return _bbAttributes.getSafeString("BatchUID");
  }
  
  public void setBatchUID(String batchUID)
  {
    _bbAttributes.setString("BatchUID", batchUID);
  }

  /**
   * Gets the color index for the course. This is not the actual color that will be displayed, but an index into a list of
   * colors. The index is relative to whatever list of colors is maintained by whoever is consuming the API. This is done
   * so that clients are able to define their own user friendly color names as well as provide their own color palettes.
   * 
   * @return The color index, or {@link #COLOR_INDEX_NOT_DEFINED COLOR_INDEX_NOT_DEFINED} if the color index for the course has not been set.
   */
  public int getColorIndex()
  {
    Integer color = _bbAttributes.getInteger("ColorIndex");
    // Both 0, the constructor default, and -1 read back as COLOR_INDEX_NOT_DEFINED, so 0 can never
    // be returned as an index.
    if (color != null && color > 0)
    {
      return color;
    }
    return COLOR_INDEX_NOT_DEFINED;
  }

  /**
   * Sets the color index for the course. This is not the actual color that will be displayed, but an index into a list of
   * colors. The index is relative to whatever list of colors is maintained by whoever is consuming the API. This is done
   * so that Clients are able to define their own user friendly color names as well as provide their own color palettes.
   * 
   * @param colorIndex
   *          The new color index.
   * @throws IllegalArgumentException
   *           If the <code>colorIndex</code> is less than -1.
   * */
  public void setColorIndex(int colorIndex) throws IllegalArgumentException
  {
    // -1 is accepted and stored. Values from 0 upward are stored as given, but 0 reads back as
    // undefined.
    if (colorIndex < -1)
    {
      throw new IllegalArgumentException("colorIndex must be greater than -1, was " + colorIndex);
    }
    _bbAttributes.setInteger("ColorIndex", colorIndex);
  }

  /**
   * Determines whether the user has hidden the course.
   * 
   * @return true if the user has hidden the course, otherwise false.
   */
  public boolean getIsCourseHiddenFromUser()
  {
    return _bbAttributes.getSafeBoolean("UserHasHidden");
  }

  /**
   * Sets whether or not the course should be hidden from the user.
   * 
   * @param isCourseHidden
   *          - true if the course should be hidden from the user otherwise false
   */
  public void setCourseHiddenFromUser(boolean isCourseHidden)
  {
    _bbAttributes.setBoolean("UserHasHidden", isCourseHidden);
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

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.data.Validatable#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    Id iCourseId = getCourseId();
    Id iUserId = getUserId();

    if (iCourseId.equals(Id.UNSET_ID))
      ve.addWarning(new ValidationWarning("Required field not set", "CourseId value must be set."));

    if (iUserId.equals(Id.UNSET_ID))
      ve.addWarning(new ValidationWarning("Required field not set", "UserId value must be set."));

    Id dsId = getDataSourceId();
    // An invalid data source id is replaced in place with data source id 2, so validate changes
    // the object even when it then throws.
    if (!Id.isValid(dsId))
      setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2));

    Integer displayOrder = getDisplayOrder();
    Role role = getRole();
    // Display order applies only to non-student, non-guest roles, and values below 1 are cleared
    // to null.
    if ((null != displayOrder && displayOrder < 1) || RoleUtil.isStudentRole(role) || RoleUtil.isGuestRole(role))
      setDisplayOrder(null);

    // Warnings for both missing ids are collected first and thrown together.
    if (ve.getWarnings().size() > 0)
      throw ve;
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    CourseMembership that = (CourseMembership) o;

    // Equality is based on id, course id and user id only. Role and other attributes do not affect
    // equals or hashCode.
    return new EqualsBuilder().append(getId(), that.getId()).append(getCourseId(), that.getCourseId()).append(
        getUserId(), that.getUserId()).isEquals();
  }

  public int hashCode()
  {
    return new HashCodeBuilder().append(getId()).append(getCourseId()).append(getUserId()).toHashCode();
  }
  
  /**
   * The course is loaded once, on first use, ignoring row status. A load failure is rethrown
   * unchecked on each call, since a memoized supplier that throws keeps no value. The field is
   * transient and built on first use, so a deserialized instance builds it again.
   */
  private transient Supplier<Course> _courseGetter;
  
  /**
   * This depends on getCourse, so it can trigger the course load and its failure.
   */
  private transient Supplier<Boolean> _isOrganizationMembership;
  
  private Supplier<Course> newCourseGetter() {
    return Suppliers.memoize(() -> {
      try {
        return CourseManagerExFactory.getInstance().getCourseIgnoreRowStatus(getCourseId());
      } catch (PersistenceException e) {
        throw new PersistenceRuntimeException(e);
      }
    });
  }
  
  private Supplier<Boolean> newIsOrganizationMembership() {
    return Suppliers.memoize(() -> getCourse().isOrganization());
  }
  
  public Course getCourse() {
    if (_courseGetter == null)
      _courseGetter = newCourseGetter();
    return _courseGetter.get();
  }
  
  public boolean isOrganizationMembership() {
    if (_isOrganizationMembership == null)
      _isOrganizationMembership = newIsOrganizationMembership();
    return _isOrganizationMembership.get();
  }
  
  public void initCourse(Course course) {
    // Only a course whose id matches is accepted, so the cache cannot hold some other course.
    if(!course.getId().equals(getCourseId()))
      throw new IllegalArgumentException("Course Id doesn't match");
    _courseGetter = () -> course;
  }
  
  public void initIsOrganizationMembership(boolean isOrg) {
    _isOrganizationMembership = () -> isOrg;
  }
  
  // Hook user update events and update cache if matching the user id
  private transient boolean _hookUserEvent = false;
}
