package blackboard.platform.course;

import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.user.User;
import blackboard.persist.CourseTypes;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.EntitlementDelegate;
import blackboard.util.StringUtil;

import java.util.HashMap;

/**
 * Each constant wraps an entitlement uid; some add further uids after the first, and the delegate
 * built from them decides how those extra uids are used in checks.
 */
public enum CourseEntitlement implements IEntitlement
{
    //Section 1 - In course checks
    //1.1 Control Panel permissions
    MODIFY_COURSE("course.MODIFY"),
    MODIFY_COURSE_NAME("course.name.MODIFY"),
    VIEW_COURSE_CONTROL_PANEL("course.control_panel.VIEW"),
    CONFIGURE_COURSE_AREAS("course.configure-areas.EXECUTE"),
    MODIFY_COURSE_DESIGN("course.design.MODIFY"),
    ENROLL_USER("course.user-enroll.EXECUTE"),
    DASHBOARD_VIEW("course.performance.dashboard.VIEW"),

    // Guest Access  - manage guest access toggle
    MODIFY_GUEST_ACCESS("course.configure-guest-access.EXECUTE"),
    // Course User Setting - manage course and organization membership (course/org user options, take/clear course/org usages)
    COURSE_USER_PROPERTIES_MODIFY("course.user.properties.MODIFY"),
    SELF_COURSE_USER_MODIFY("self.courseuser.MODIFY"),
    // Children Course - manage child and parent course associations
    CHILDREN_COURSE_VIEW("course.children.VIEW"),
    // Configure Tools
    COURSE_CONFIGURE_TOOLS_EXECUTE("course.configure-tools.EXECUTE"),
    // Course Invite User - manage course guests role assignment setting
    INVITE_USER_ENROLL_EXECUTE("course.invite-user-enroll.EXECUTE"),
    // Quick Enroll
    EXECUTE_QUICK_ENROLL("course.quick-enroll.EXECUTE"),
    // Course Entry (Navigation) VIEW
    VIEW_COURSE_ENTRY("course.entry.VIEW"),
    // Course Unavailable (to remaining tools) VIEW
    VIEW_UNAVAILABLE_COURSE("course.unavailable-course.VIEW"),

    //1.3 Content permissions
    VIEW_COURSE_CONTENT("course.content.VIEW"),
    /**
     * Takes the designer view uid plus the content MODIFY and DELETE uids, so this constant
     * carries three uids instead of one.
     */
    VIEW_COURSE_CONTENT_DESIGNER("course.content.designer.VIEW", "course.content.MODIFY", "course.content.DELETE"),
    CREATE_COURSE_CONTENT("course.content.CREATE"),
    MODIFY_COURSE_CONTENT("course.content.MODIFY"),
    /**
     * Lists the general content MODIFY uid after its own availability uid.
     */
    MODIFY_COURSE_CONTENT_AVAILABILITY("course.content.availability.MODIFY", "course.content.MODIFY"),
    DELETE_COURSE_CONTENT("course.content.DELETE"),
    COPY_COURSE_CONTENT("course.content-item.copy.EXECUTE"),
    VIEW_COURSE_CONTENT_REPORT("course.content.report.VIEW"),

    /**
     * The three module page constants reuse the plain content uids, so they have the same uid as
     * CREATE_COURSE_CONTENT, MODIFY_COURSE_CONTENT and DELETE_COURSE_CONTENT.
     */
    CREATE_COURSE_MODULE_PAGE("course.content.CREATE"),
    MODIFY_COURSE_MODULE_PAGE("course.content.MODIFY"),
    DELETE_COURSE_MODULE_PAGE("course.content.DELETE"),

    //Section 2 - System checks
    //2.1 Control Panel permissions
    CREATE_SYSTEM_COURSE("system.course.CREATE"),
    CREATE_SYSTEM_ORG("system.org.CREATE"),
    MODIFY_SYSTEM_COURSE_PROPERTIES("system.course.properties.MODIFY"),
    MODIFY_SYSTEM_ORG_PROPERTIES("system.org.properties.MODIFY"),
    IMPORT_EXPORT_COURSE("system.course.import-export.VIEW"),
    IMPORT_EXPORT_ORG("system.org.import-export.VIEW"),
    ARCHIVE_RESTORE_COURSE("system.course.archive-restore.VIEW"),
    ARCHIVE_RESTORE_ORG("system.org.archive-restore.VIEW"),
    //2.2 Manage permissions
    COURSE_EXPORT_EXECUTE("course.export.EXECUTE"),
    COURSE_ARCHIVE_EXECUTE("course.archive.EXECUTE"),
    COURSE_IMPORT_EXECUTE("course.import.EXECUTE"),
    COURSE_IMPORT_PACKAGE_EXECUTE("course.actions-import-package.EXECUTE"),
    COURSE_ORG_USER_ARCHIVE_EXECUTE("system.courseOrg.user.archive.EXECUTE"),
    COURSE_ORG_ADMIN_ARCHIVE_EXECUTE("system.courseOrg.admin.archive.EXECUTE"),
    COURSE_RECYCLE_EXECUTE("course.actions-recycle.EXECUTE"),
    DELETE_SYSTEM_COURSE("system.course.DELETE"),
    DELETE_SYSTEM_ORG("system.org.DELETE"),
    COURSE_VIEW("system.course.VIEW"),
    ORG_VIEW("system.org.VIEW"),
    MODIFY_SYSTEM_COURSE("system.course.MODIFY"),
    MODIFY_SYSTEM_ORG("system.org.MODIFY"),

    //Section 3 - Course tool and feature checks
    VIEW_ADAPTIVE_RELEASE("course.adaptiverelease.VIEW"),
    CREATE_ADAPTIVE_RELEASE("course.adaptiverelease.CREATE"),
    MODIFY_ADAPTIVE_RELEASE("course.adaptiverelease.MODIFY"),
    DELETE_ADAPTIVE_RELEASE("course.adaptiverelease.DELETE"),
    /**
     * Each dates and performance variant names its own uid first and then the matching general
     * adaptive release uid of the same action.
     */
    CREATE_ADAPTIVE_RELEASE_DATES("course.adaptiverelease.dates.CREATE", "course.adaptiverelease.CREATE"),
    DELETE_ADAPTIVE_RELEASE_DATES("course.adaptiverelease.dates.DELETE", "course.adaptiverelease.DELETE"),
    MODIFY_ADAPTIVE_RELEASE_DATES("course.adaptiverelease.dates.MODIFY", "course.adaptiverelease.MODIFY"),
    CREATE_ADAPTIVE_RELEASE_PERFORMANCE("course.adaptiverelease.performance.CREATE", "course.adaptiverelease.CREATE"),
    DELETE_ADAPTIVE_RELEASE_PERFORMANCE("course.adaptiverelease.performance.DELETE", "course.adaptiverelease.DELETE"),
    MODIFY_ADAPTIVE_RELEASE_PERFORMANCE("course.adaptiverelease.performance.MODIFY", "course.adaptiverelease.MODIFY"),
    /**
     * Lists MODIFY and CREATE after the VIEW uid.
     */
    VIEW_ASSESSMENT("course.assessment.VIEW", "course.assessment.MODIFY", "course.assessment.CREATE"),
    EXECUTE_ASSESSMENT("course.assessment.EXECUTE"),
    MODIFY_ASSESSMENT("course.assessment.MODIFY"),
    DEPLOY_ASSESSMENT("course.content.assessment.deploy.EXECUTE"),
    DELETE_ASSESSMENT("course.assessment.DELETE"),
    CREATE_ASSESSMENT("course.assessment.CREATE"),
    /**
     * Lists the exceptions MODIFY uid after the exceptions VIEW uid.
     */
    ASSESSMENT_EXCEPTIONS_VIEW("course.assessment.exceptions.VIEW", "course.assessment.exceptions.MODIFY"),
    ASSESSMENT_EXCEPTIONS_MODIFY("course.assessment.exceptions.MODIFY"),
    ULTRA_CREATE_DISCUSSION("course.ultra.discussion.CREATE"),
    ULTRA_DELETE_DISCUSSION("course.ultra.discussion.DELETE"),
    CREATE_LEARNINGSTANDARDS_ALIGNMENT("course.learningstandards.alignment.CREATE"),
    
    COURSE_CONVERSATIONS_ALLOW_REPLIES_MODIFY("course.conversations.allow-replies.MODIFY"),
    COURSE_CONFIGURE_PROPERTIES_EXECUTE("course.configure-properties.EXECUTE"),
    COURSE_AVAILABILITY_MODIFY("course.availability.MODIFY"),
    COURSE_CONFIGURE_DURATION_EXECUTE("course.configure-duration.EXECUTE"),
    COURSE_ENROLLMENT_MODIFY("course.enrollment.MODIFY"),
    COURSE_LOCALE_MODIFY("course.locale.MODIFY"),
    COURSE_CATEGORIZE_MODIFY("course.categorize.EXECUTE"),
    COURSE_QUOTA_MODIFY("course.quota.MODIFY"),
    ORG_QUOTA_MODIFY("org.quota.MODIFY"),
    COURSE_ADD_STRUCTURE_EXECUTE("course.add.structure.EXECUTE"),
    COURSE_CHANGE_THEME_EXECUTE("course.change.theme.EXECUTE"),
    
    // course features
    IMPERSONATE_USER("course.user-impersonate.EXECUTE"),
    ORG_ENROLLMENT_CREATE("org.enrollment.CREATE"),
    ORG_USER_MODIFY("org.user.MODIFY"),
    COURSE_USER_CREATE("course.user.CREATE"),
    COURSE_USER_MODIFY("course.user.MODIFY"),
    SYSTEM_ENROLLMENT_DELETE("system.enrollment.DELETE"),
    COURSE_USER_DELETE("course.user.DELETE"),
    ORG_ENROLLMENT_DELETE("org.enrollment.DELETE"),
    SYSTEM_USER_VIEW("system.user.VIEW"),
    COURSE_USER_VIEW("course.user.VIEW"),
    SYSTEM_USER_COURSE_ENROLLMENT_VIEW("system.user.course.enrollment.VIEW"),
    SYSTEM_USER_ORG_ENROLLMENT_VIEW("system.user.org.enrollment.VIEW"),
    COURSE_USERROLE_MODIFY("course.user-role.MODIFY"),
    SYSTEM_COURSEROLE_MANAGER_VIEW("system.courserole.manager.VIEW"),
    SYSTEM_COURSEROLE_DELETE("system.courserole.DELETE"),
    SYSTEM_COURSEROLE_CREATE("system.courserole.CREATE"),
    COURSE_COURSEAVAILABILITY_MODIFY("course.course-availability.MODIFY"),
    SYSTEM_ENROLLMENT_CREATE("system.enrollment.CREATE"),
    SYSTEM_ORG_USERLIST_VIEW("system.orguserlist.VIEW"),
    SYSTEM_COURSE_USERLIST_VIEW("system.courseuserlist.VIEW"),
    COURSE_DUE_DATE_ACCOMMODATION_VIEW("course.duedate-exception.VIEW"),
    COURSE_DUE_DATE_ACCOMMODATION_MODIFY("course.duedate-exception.MODIFY"),
    COURSE_TIME_LIMIT_ACCOMMODATION_VIEW("course.timelimit-exception.VIEW"),
    COURSE_TIME_LIMIT_ACCOMMODATION_MODIFY("course.timelimit-exception.MODIFY"),
    
    // System-wide course/org entitlements
    SYSTEM_COURSE_AVAIL_MODIFY("system.course.availability.MODIFY"),
    /**
     * Category entitlements for courses and orgs use uids under the "admin." prefix, not
     * "system.".
     */
    SYSTEM_COURSE_CAT_MODIFY("admin.course.categorize.MODIFY"),
    SYSTEM_ORG_AVAIL_MODIFY("system.org.availability.MODIFY"),
    SYSTEM_ORG_CAT_MODIFY("admin.org.categorize.MODIFY");
  

    private final EntitlementDelegate _delegate;
    
    /**
     * Used for constants that carry one uid.
     */
    private CourseEntitlement(String entitlementUid)
    {
        _delegate = EntitlementDelegateFactory.createDelegate(entitlementUid);
    }

    /**
     * Used for constants that carry a primary uid plus further uids; the primary uid comes first.
     */
    private CourseEntitlement(String primaryEntitlementUid, String... otherEntitlementUids)
    {
        _delegate = EntitlementDelegateFactory.createDelegate(primaryEntitlementUid, otherEntitlementUids);
    }
    
    /* (non-Javadoc)
     * @see blackboard.platform.security.IEntitlement#getDelegate()
     */
    @Override
    public EntitlementDelegate getDelegate()
    {
        return _delegate;
    }

    /**
     * Maps each entitlement uid to its constant. Several constants have the same uid, so put()
     * keeps only the last one declared for that uid.
     */
    private static final HashMap<String, CourseEntitlement> NAME_LOOKUP_MAP;
    static
    {
        NAME_LOOKUP_MAP = new HashMap<String, CourseEntitlement>();
        
        // values() follows declaration order, so CREATE_COURSE_MODULE_PAGE replaces
        // CREATE_COURSE_CONTENT under "course.content.CREATE", and the same happens for MODIFY and
        // DELETE.
        for (CourseEntitlement ce : CourseEntitlement.values())
        {
            NAME_LOOKUP_MAP.put(ce.getEntitlementUid(), ce);
        }
    }
    
    /**
     * Returns null for an unknown or null uid. For a uid that several constants share, it returns
     * the last one declared.
     */
    public static CourseEntitlement fromEntitlementUid(String entitlementUid)
    {
        return NAME_LOOKUP_MAP.get(entitlementUid);
    }

    /**
     * Checks for access to specified class containing user's course membership
     * @param course : course any entitlements would be applied to
     * @param cm : active course roles for the user
     * @param user : user requesting access
     * @return true if the user has access to the course
     */
    public static boolean hasCourseAccess(Course course, CourseMembership cm, User user)
    {
        return NavigationApplicationUtil.userHasAccess(course, user, cm);
    }

    /**
     * Checks if the current user has entitlement to modify course properties for the given course.
     * First, it checks for system-wide course/org properties modification entitlement.
     * Next, it checks for course-specific modification entitlement
     *
     * @param course The course whose entitlements will be checked.  Must not be null.
     * @return true if user has the system-wide or the course-specific entitlement
     * @throws PersistenceException
     * @throws KeyNotFoundException
     */
    public static boolean canEditCourseProperties(Course course) throws KeyNotFoundException, PersistenceException
    {
        // Check for system-wide course/org modification permission
        if (hasSystemModifyCoursePropertiesEntitlement(course))
        {
            return true;
        }

        // course may not be the current course when checking at course listing page (Control Panel -> Courses)
        return hasModifyCoursePropertiesEntitlement(course);
    }

    /**
     * Checks to see if the currently logged in user has the MODIFY properties entitlement for the
     * specified course object.
     *
     * @param course The course object whose entitlements will be checked.
     * @return True if the current logged in user can modify system wide course/org properties;
     *         False otherwise.
     */
    public static boolean hasSystemModifyCoursePropertiesEntitlement(Course course)
    {
        // Orgs need the org properties entitlement and courses need the course one. Having the
        // entitlement for the other type never counts.
        if (course.isOrganization() && MODIFY_SYSTEM_ORG_PROPERTIES.isEntitled())
        {
            return true;
        }

        if (!course.isOrganization() && MODIFY_SYSTEM_COURSE_PROPERTIES.isEntitled())
        {
            return true;
        }

        return false;
    }

    /**
     * Checks to see if the currently logged in user has the system VIEW entitlement for the
     * specified course object.
     *
     * @param course The course object whose entitlements will be checked.
     * @return True if the current logged in user can view system wide courses/orgs;
     *         False otherwise.
     */
    public static boolean hasSystemViewCourseEntitlement(Course course)
    {
        // Like the properties check, the course type decides which system VIEW entitlement
        // applies.
        return (course.isOrganization() && ORG_VIEW.isEntitled()) ||
                (!course.isOrganization() && COURSE_VIEW.isEntitled());
    }



    /**
     * Checks whether the current user has the course-specific entitlement to configure properties
     * @param course : The course object whose entitlements will be checked
     * @return boolean flag to indicate if modify property entitlement is allowed
     * @throws PersistenceException : for any persistence exceptions thrown
     */
    public static boolean hasModifyCoursePropertiesEntitlement(Course course) throws PersistenceException
    {
        // Check for course-specific modification permission
        Context context = ContextManagerFactory.getInstance().getContext();
        User user = context.getUser();
        Entitlement checkingEntitlement = COURSE_CONFIGURE_PROPERTIES_EXECUTE.getEntitlement();

        // course may not be the current course when checking at course listing page (Control Panel -> Courses)
        if (course.getId().equals(context.getCourseId()))
        {
            return (SecurityUtil.userHasEntitlement(user, context.getCourseMembership(), checkingEntitlement));
        }
        else
        {
            return (SecurityUtil.userHasCourseEntitlement(user, course.getId(), checkingEntitlement));
        }
    }

    /**
     * Entitlement checks for adding courses and organizations
     * @param source : the type of object to add
     * @throws Exception
     */
    public static void checkAddEntitlements(String source) throws Exception
    {
        // A null or empty source does nothing, so the caller gets no check and no exception.
        if (StringUtil.notEmpty(source))
        {
            // Any non-empty value other than COURSES, including misspelled ones, is treated as an
            // org and checked against CREATE_SYSTEM_ORG.
            if (source.equals(CourseTypes.COURSES.name()))
            {
                CREATE_SYSTEM_COURSE.checkEntitlement();
            }
            else
            {
                CREATE_SYSTEM_ORG.checkEntitlement();
            }
        }
    }

    /**
     * required entitlement to associate a category
     * @param source : the type, either courses or organizations
     * @return Entitlement found, or null when source is blank
     * @throws Exception
     */
    public static Entitlement checkAssociateCategoryEntitlements(String source) throws Exception
    {
        // As with the add check, any non-empty value other than COURSES picks the org entitlement.
        if (StringUtil.notEmpty( source))
        {
            if (source.equals( CourseTypes.COURSES.name()))
            {
                return SYSTEM_COURSE_CAT_MODIFY.getEntitlement();
            }
            else
            {
                return SYSTEM_ORG_CAT_MODIFY.getEntitlement();
            }
        }
        return null;
    }


    /**
     * get the right entitlement to modify availability
     * @param source : the type, either courses or organizations
     * @return Entitlement found, or null when source is blank
     * @throws Exception
     */
    public static Entitlement checkCourseAvailabilityEntitlements( String source) throws Exception
    {
        // Returns null for a blank source; callers that pass a fixed type name always get a
        // non-null result.
        if (StringUtil.notEmpty( source))
        {
            if (source.equals( CourseTypes.COURSES.name()))
            {
                return SYSTEM_COURSE_AVAIL_MODIFY.getEntitlement();
            }
            else
            {
                return SYSTEM_ORG_AVAIL_MODIFY.getEntitlement();
            }
        }
        return null;
    }

    /**
     * Entitlement checks for modifying courses and organizations
     * @param source : the type of object to update
     * @throws Exception
     */
    public static void checkModifyEntitlements(String source) throws Exception
    {
        // A blank source skips the check, and any value other than COURSES checks the org
        // properties entitlement.
        if (StringUtil.notEmpty(source))
        {
            if (source.equals(CourseTypes.COURSES.name()))
            {
                MODIFY_SYSTEM_COURSE_PROPERTIES.checkEntitlement();
            }
            else
            {
                MODIFY_SYSTEM_ORG_PROPERTIES.checkEntitlement();
            }
        }
    }

    /**
     * For checking either modify properties entitlement or modify specific entitlement.
     *
     * @param course The course whose entitlements will be checked.
     * @param crsEntitlement The course entitlement required.
     * @return True if the current logged in user can access the specified Course
     *         with the given course entitlement; False otherwise.
     * @throws PersistenceException If a database error occurs.
     */
    public static boolean hasSystemModifyOrSpecificCourseEntitlement(Course course,
                                                           CourseEntitlement crsEntitlement) throws PersistenceException
    {
        // System-wide properties entitlement, or course properties entitlement plus the specific one
        return hasSystemModifyCoursePropertiesEntitlement(course) || (hasModifyCoursePropertiesEntitlement(course) && crsEntitlement.isEntitled());
    }

    /**
     * Determines if the currently logged in user has permission to modify the
     * availability of a Course or Org depending on that Course's service level.
     *
     * @param course The Course whose service level determines if the Course should be
     *               treated as a Course or an Org.
     * @return True if the currently logged in user has either system modify availability or
     * {@link #COURSE_AVAILABILITY_MODIFY} for the specified Course;
     * False otherwise.
     * @throws Exception If an error occurs.
     */
    public static boolean hasSystemOrCourseModifyAvailabilityEntitlement(Course course)
            throws Exception
    {
        try
        {
            // Only the COMMUNITY service level is treated as an org, so the system org
            // availability entitlement is chosen for it; every other level uses the course one.
            final boolean isCourse = course.getServiceLevelType() != Course.ServiceLevel.COMMUNITY;
            final String sourceName = isCourse
                    ? CourseTypes.COURSES.name()
                    : CourseTypes.CLUBS.name();
            final Entitlement courseAvailabilityEntitlement =
                    CourseEntitlement.checkCourseAvailabilityEntitlements(sourceName);

            //First checks the system-wide course/org availability entitlement, then falls back
            //to the course availability entitlement
            if(SecurityUtil.userHasEntitlement(courseAvailabilityEntitlement) ||
                    SecurityUtil.userHasEntitlement(COURSE_AVAILABILITY_MODIFY.getEntitlement()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        catch(Exception ex)
        {

            Context ctx = ContextManagerFactory.getInstance().getContext();
            User user = ctx.getUser();

            String userName = null;
            if(user != null)
            {
                userName = user.getUserName();
            }

            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Exception occurred determining course availability requirements for ")
                    .append(course.getDisplayTitle())
                    .append(" and user ")
                    .append(StringUtil.isEmpty(userName) ? "(Not found)" : userName);

            throw new NestedRuntimeException(errorMessage.toString(), ex);
        }
    }
}
