package blackboard.data.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.BbFile;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.filesystem.DisabledContentAreaFileSystemException;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.CalendarUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Course utility class
 *
 *
 */
public class CourseUtil
{
    /**
     * Factory to retrieve the default instance of the CourseUtil service
     */
    public static final IFactory<CourseUtil> Factory =
        SingletonFactory.getFactory(new CourseUtil());
    
    /**
     * Wrapper a given file to resource object and add to Course object
     * @param crs Course object
     * @param sourceBannerFile source banner file to convert
     * @param fileName file name of banner
     * @throws IOException - IO issues with the file system
     * @throws BbServiceException - throws by resource manager
     */
    public static void setBannerOnCourse(Course crs, File sourceBannerFile, String fileName) throws IOException, BbServiceException
    {
        try {
            // Upload a banner image
            DocumentManagerEx mgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();

            //disassociate the course's existing banner with this course so we don't delete the asset associated with them
            ContentSystemServiceExFactory.getInstance().
                getResourceLinkManager().unregisterResourceLinks(crs.getId(), crs.getId());

            // get the home directory of this course 
            String targetCSFolder = ContentSystemServiceExFactory.getInstance().
                getNavigationManager().getHomeDirectory(crs);

            // loadFolder failing for any reason is taken to mean the home folder does not exist.
            // It is then created as /courses/<courseId>.
            try {
                mgr.loadFolder(targetCSFolder);
            } catch (Exception e) { // the folder doesn't exist
                // need to create the folder
                mgr.createFolder("/courses", crs.getCourseId());
            }
            
            // Rename makes a name clash produce a new file instead of overwriting an existing one.
            List<String> xythosIds = mgr.writeToContentSystem(sourceBannerFile,
                    targetCSFolder,
                    fileName,
                    IDocumentManager.DuplicateFileHandling.Rename);
            // delete the original banner file
            FileUtil.delete(sourceBannerFile);

            //associate our new banner with the course
            if (StringUtil.notEmpty(xythosIds.get(0))) {
                ContentSystemServiceExFactory.getInstance().getResourceLinkManager().
                        registerResourceLink(crs.getId(), crs.getId(), xythosIds.get(0));

                crs.setBannerImageFile(new BbFile(xythosIds.get(0)));
            }

        } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Error saving the course banner file ", e);
        }

        // The source file is deleted after a successful write. If it still exists with content,
        // the upload failed before that point. The banner then falls back to a local file named
        // after the source file, and any previous banner is recycled first.
        if (sourceBannerFile.exists() && sourceBannerFile.length() > 0) {
            removeBannerImgFile(crs);
            crs.setBannerImageFile(new BbFile(sourceBannerFile.getName()));
        }
    }
    
    /**
     * Removes the banner image for a course.
     * @param course      -Course to delete banner
     * @throws BbServiceException - thrown by FileSystemServiceFactory
     * @throws IOException  - thrown by fileUtil.recycle
     */
    public static void removeBannerImgFile(Course course) throws BbServiceException, IOException {
        // When the course has no banner this does nothing, including no unlinking.
        if (course.getBannerImageFile() != null) {
            FileSystemService fss = FileSystemServiceFactory.getInstance();
            CourseFileManager fMgr = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);

            File bannerDir = fMgr.getRootDirectory(course);
            String bannerFilePath = course.getBannerImageFile().getPath();
            File bannerFile = new File(bannerDir, bannerFilePath);

            // The file is recycled only when a path is set and the file exists on disk. The
            // resource links are dropped regardless.
            if (StringUtil.notEmpty(bannerFilePath) && bannerFile != null && bannerFile.exists()) {
                FileUtil.recycle(bannerFile);
            }

            ContentSystemServiceExFactory.getInstance().
                    getResourceLinkManager().unregisterResourceLinks(course.getId(), course.getId());
        }
    }
    
    /**
     * Validates that the course home directory (or the VTBE home directory of the context)
     * can receive local file attachments.
     * @param course
     * @param isAssertCourseHomeDir
     */
    public static void assertHomeDirAvailableForAttachments(Course course, boolean isAssertCourseHomeDir)
            throws FileSystemException
    {
        // Validation runs only inside a course context with the file manager available. Otherwise
        // it returns without any check.
        boolean inCourse = ContextManagerFactory.getInstance().getContext().hasCourseContext();
        
        if(inCourse && ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            String filesHomeDir = null;
            if(isAssertCourseHomeDir) {
                filesHomeDir =  ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);
            } else {
                filesHomeDir = ContentSystemServiceExFactory.getInstance().getNavigationManager().getVTBEHomeByContext();
            }
            CourseContentManagerFactory.getInstance().validateDestForAttachingLocalFileAsContentFile(filesHomeDir);
        }
    }
    
    /**
     * Finds or creates the course home directory and validates it for attachments.
     * @param course
     * @return the home directory location, or an empty string if not in a course context
     */
    public static String findOrCreateHomeDirForAttachments(Course course) throws FileSystemException
    {
        // The folder is created if missing, then validated. Outside a course context, or without
        // the file manager, the empty string is returned and nothing is created.
        boolean inCourse = ContextManagerFactory.getInstance().getContext().hasCourseContext();
        if (inCourse && ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            DocumentManagerEx docManager = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();

            String filesHomeDir = docManager.findOrCreateCourseHomeDirectory(course).getLocation();
            CourseContentManagerFactory.getInstance().validateDestForAttachingLocalFileAsContentFile(filesHomeDir);
            
            return filesHomeDir;
        }
        return "";
    }
    
    /**
     * @param request
     * @param dcafse
     */
    public static void contentAreaDisabledExceptionHandling(HttpServletRequest request, DisabledContentAreaFileSystemException dcafse)
    {
        LogServiceFactory.getInstance().logError("Error adding or saving content item", dcafse);       
        Context ctx = ContextManagerFactory.getInstance().getContext();
        BbResourceBundle csBundle = BundleManagerFactory.getInstance().getBundle("cs_errors");
        String prefix = csBundle.getString("ERROR_MESSAGE_W_SEPARATOR");      
        Course course = ctx.getCourse();
        String path;
        if (course.isOrganization()){
            // When the exception has no path, a fallback made from the course title is shown.
            path = dcafse.getPath()!=null? dcafse.getPath() : "/orgs/" + course.getTitle();
        } else{
            path = dcafse.getPath()!=null? dcafse.getPath() : "/courses/" + course.getTitle();
        }
        String msgPart1 = csBundle.getString("NOT_ALLOWED_TO_ADD_TO_CONTENT_AREA_FOR_LOCAL_FILE_UPLOAD", path );
        BbResourceBundle crsBundle = BundleManagerFactory.getInstance().getBundle("course");
        String msgPart2;
        String propertyPageKey;
        if (course.isOrganization()){                                   
            msgPart2 = crsBundle.getString("instructor.O.contact");
        } else {
            msgPart2 = crsBundle.getString("instructor.contact");
        }
        
        // If the role lookup fails the user gets the generic contact message; the failure is only
        // logged at debug level.
        try {
            if (RoleUtil.isInstructorRole(ctx.getCourseMembership().getRole())){
                NavigationItemControl designPageNic = NavigationItemControl.createInstance("cp_edit_course_properties");
                
                if (course.isOrganization()){                                   
                    propertyPageKey = "props.O.update.html.guide";
                } else {
                    propertyPageKey = "props.update.html.guide";
                }
                msgPart2 = crsBundle.getString(propertyPageKey, designPageNic.getUrl());
            }
        } catch (Exception e){
            // we can't determine user's role, don't bring the user to the properties page anyway.    
            String msg = "Can not determine user's role in the course or org, don't bring the user to the course or org properties page anyway.";
            LogServiceFactory.getInstance().logDebug(msg);
        }
        InlineReceiptUtil.addErrorReceiptToRequest(prefix + msgPart1 + " " + msgPart2, dcafse);        
    }

    /**
     * @param checkEntitlement whether to verify the user can bypass the course date duration settings.
     * @param course  Course object to be checked.
     * @param availabilityDate  Date object refer to the date we want to check for the course, if null, use current Date as default
     * @param membershipList   The list includes the membership of the current user for all the courses which needs to be checked for duration.
     * @param membership   The CourseMembership property of the given course which needs to be checked.
     * @return True if the course is available in the given date.
     * 
     * Use checkEntitlement param to determine if check the Administrator bypass duration setting or not.
     * 
     *  Get membership in the following manner:
     *    - If membershipList is null and membership is not null, use that
     *    - If membershipList is given, search for membership
     *    - If no membership is found, the course is not bypassed
     */
    public static boolean courseIsAvailableByDuration(boolean checkEntitlement, Course course, Date availabilityDate, List<CourseMembership> membershipList, CourseMembership membership)
    {
        return Factory.getInstance().courseIsAvailableByDurationImpl(
                checkEntitlement, course, availabilityDate, membershipList, membership);
    }
    
    public boolean courseIsAvailableByDurationImpl(
            boolean checkEntitlement, Course course, Date availabilityDate, List<CourseMembership> membershipList, CourseMembership membership)
    {
        // A null course is always unavailable, even for an entitled user.
        if (course == null) return false;
        
        if (checkEntitlement) {
            // this should be checked before the actual function (courseIsAvailableByDuration) is called
            // but it's solid to have it here again. This also apply to groups.
            // check if the current user has the capability to bypass the checking
            // if yes, return true (which means the course is available at the given date)
            if(CourseEntitlement.VIEW_UNAVAILABLE_COURSE.isEntitled()) {
              return true;
            }
        }
        // The membership is resolved even when the course is unavailable. The bypass step and the
        // entitlement step below both depend on it.
        CourseMembership cm = courseIsAvailableByDurationImpl_getMembership(course, membershipList, membership);
        
        boolean isAvailable = course.getIsAvailable();
        //Also look up the Date:
        if ( isAvailable )
        {
          Course.Duration durationType = course.getDurationType();
          //Check for continuous:
          if(durationType.equals(Course.Duration.CONTINUOUS)) isAvailable = true;
          //Check for date range:
          else if(durationType.equals(Course.Duration.DATE_RANGE))
          {
            Calendar dateToCheck = Calendar.getInstance();
            if(availabilityDate != null)
             dateToCheck.setTime(availabilityDate);
            // A null availabilityDate means the current time is used for the date-range check.
            isAvailable = CalendarUtil.isDateInDateRange(dateToCheck, course.getStartDate(), course.getEndDate());
          }
          //Check for fixed num days:
          else if(durationType.equals(Course.Duration.FIXED_NUM_DAYS))
          {                    
            if(availabilityDate == null)
             availabilityDate = Calendar.getInstance().getTime();
            
            //The user could have been added to the course but not have any membership object yet,
            //in which case their membership is essentially non-existant.
            if(cm == null || cm.getEnrollmentDate() == null)
            {
              isAvailable = false;
            }
            else
            {
              Calendar enrollDate = (Calendar) cm.getEnrollmentDate().clone();
              enrollDate.add(Calendar.DATE, course.getNumDaysOfUse());
              //Compare the availabilityDate to the calculated enrollment date.
              // If the availability date is before OR EQUAL TO the enrollment date,
              // the course is available.
              isAvailable = (availabilityDate.compareTo(enrollDate.getTime()) <= 0) ;
            }
          }
        }
        
        //Test whether the membership bypasses the availability override,
        //which will mean hte user can access the course regardless.
        if( cm != null && cm.getIsCourseBypassed()){
            Course.Duration durationType = course.getDurationType();
            //Check for continuous:
            if(durationType.equals(Course.Duration.CONTINUOUS))
            {
                isAvailable = true;
            }
            //Check for date range:
            else if(durationType.equals(Course.Duration.DATE_RANGE))
            {
                // For a bypassed member in a date-range course only the start date matters. A
                // bypassed member keeps access after the end date.
                Calendar dateToCheck = Calendar.getInstance();
                if(availabilityDate != null)
                 dateToCheck.setTime(availabilityDate);
                //Available once the checked date has reached the course start date
                isAvailable = !dateToCheck.before(course.getStartDate());
            }
            //Check for fixed num days:
            else if(durationType.equals(Course.Duration.FIXED_NUM_DAYS))
            {                   
                if(cm.getEnrollmentDate() == null) isAvailable = false;
                else
                {
                    // For a bypassed member in a fixed-days course the number of days is ignored.
                    // Access is granted once the current time, not availabilityDate, is after the
                    // enrollment date.
                    Calendar enrollDate = (Calendar) cm.getEnrollmentDate().clone();
                    Calendar today = Calendar.getInstance();
                    //Available once the current date is after the enrollment date
                    isAvailable = today.after(enrollDate);
                }
            }
            else
            {
                //any other duration type is always available
                isAvailable = true;
            }
        }

        // check if the current user has the capability to bypass the checking
        // if yes, return true (which means the course is available at the given date)
        if(isAvailable == false && checkEntitlement && cm != null) {
            // when the calling code has the membership, don't need this check at all.
            // with the checking here, it slows down the process a little bit.
            // we don't know who will call this method. So we'll do it here.
            Context ctx = ContextManagerFactory.getInstance().getContext();
            // When the membership belongs to the user and course of the current context, the
            // entitlement check above already covered this user. The unavailable result is
            // returned as is, without a second security lookup.
            if(cm.getCourseId().equals(ctx.getCourseId()) && cm.getUserId().equals(ctx.getUserId()))  {
                return isAvailable;
            }
            // Find out if the user can bypass the course
            isAvailable = SecurityUtil.userHasEntitlement(cm.getUserId(),
                                                          cm.getCourseId(),
                                                          CourseEntitlement.VIEW_UNAVAILABLE_COURSE.getEntitlement());
        }
        return isAvailable;
    }
    
    /**
     * When membershipList is given it is the only source, and any single membership passed with it
     * is ignored. The first list entry whose course id matches wins. A null result means no bypass
     * and no per-user entitlement check.
     */
    private CourseMembership courseIsAvailableByDurationImpl_getMembership(
            Course course, List<CourseMembership> membershipList, CourseMembership membership)
    {
        CourseMembership cm = null;
        //Neither may be given - then no membership is used
        if( membershipList == null && membership != null )
        {
            // A single membership must belong to the same course, otherwise
            // IllegalArgumentException is thrown.
            Preconditions.checkArgument( membership.getCourseId().equals(course.getId()) );
            cm = membership;
        }
        else if (membershipList != null)
        {
            //Search for the membership which matches the course passed:
            for( CourseMembership member : membershipList )
            {
                if(course.getId().equals(member.getCourseId()))
                {
                    cm = member;
                    break;
                }
            }
        }
        return cm;
    }
    
    
    /**
     * Constructs the display string to be used for the header information of a course, 
     * taking into account the 'courseId' and 'title' for the course as well as the 
     * course 'availability' if necessary.   Only use of CP 
     *  
     * @param course
     * @param bCourse a boolean to state if the course title should be included
     * @param bCourseID a boolean to state if the course id should be included
     * @param bundle
     * @param courseHeader
     * @return String
     */
    public static String getCourseHeaderForDisplay(
                            Course course, boolean bCourse, boolean bCourseID, 
                            BbResourceBundle bundle, String courseHeader,
                            Boolean isAvailableNow)
    {
        // An unavailable course is labelled with its parent's id, its title, or both, when a
        // parent exists. Without a parent it gets the generic unavailable label.
        if(!course.getIsAvailable())
        {
            Course parent = getParentCourse(course);
            if (parent != null) {
                String parentName;
                if (bCourseID && bCourse)
                    parentName = bundle.getString(
                                    "advancedcourses.view.courseheader.courseid_coursename",
                                    parent.getCourseId(),
                                    parent.getTitle());
                else if (bCourseID)
                    parentName = parent.getCourseId();
                else
                    parentName = parent.getTitle();
                courseHeader = bundle.getString(
                           "advancedcourses.view.courseheader.child_course_unavailable",
                           courseHeader, parentName);
            }
            else {
                courseHeader = bundle.getString(
                   "advancedcourses.view.courseheader.course_unavailable",courseHeader);
            }
            
        }
        else if( course.getDurationType().equals(Course.Duration.DATE_RANGE) )
        {
            Calendar now = Calendar.getInstance();
            Calendar start = course.getStartDate();
            // A future start takes precedence over a past end. A missing date on either side adds
            // no label.
            if(start!=null && start.after(now))
            {
                //The course is scheduled for the future
                courseHeader = bundle.getString(
                   "advancedcourses.view.courseheader.course_unavailable.future",
                   courseHeader, 
                   LocaleManagerFactory.getInstance().getLocale().formatDate(start.getTime()));
            } else {
                Calendar end = course.getEndDate();
                if (end != null && now.after(end))
                {
                    //The course has ended in the past
                    courseHeader = bundle.getString(
                       "advancedcourses.view.courseheader.course_unavailable.past",
                       courseHeader, 
                       LocaleManagerFactory.getInstance().getLocale().formatDate(end.getTime()));
                }
            }
        }
        else if (course.getDurationType().equals(Course.Duration.FIXED_NUM_DAYS)
                 && isAvailableNow != null && !isAvailableNow)
        {
            courseHeader = bundle.getString(
                    "advancedcourses.view.courseheader.course_unavailable",courseHeader);
        }
        return courseHeader;
    }

    /**
     * Returns the parent course for the given course
     * @param course the course whose parent we want to return
     * @return the parent course, if there is one; otherwise, null
     */
    public static Course getParentCourse(final Course course)
    {
        try {
            CourseCourseManager courseCourseMgr =
                    CourseCourseManagerFactory.getInstance();

            CourseCourse parentCourse = courseCourseMgr.loadParent(course.getId());
            if (parentCourse == null)
                return null;
            else {
                CourseManager courseMgr = CourseManagerFactory.getInstance();
                return courseMgr.getCourse(parentCourse.getParentCourseId());
            }
        }
        catch (PersistenceException pe) {
            LogServiceFactory.getInstance().logError("Unexpected exception", pe);
            return null;
        }
    }
    
    /**
     * Validates a course Id for a course or organization
     * @param courseId
     * @return True if valid, false if otherwise
     */
    public static boolean isValidCourseId(String courseId) {
        // COURSE_ID_PATTERN matches characters that are not allowed. Any match anywhere makes the
        // id invalid. courseId must not be null.
        Matcher matcher = CourseManagerEx.COURSE_ID_PATTERN.matcher(courseId);
        
        if (matcher.find()){
            return false;
        }
        
        return true;
    }
    
    /**
     * This method sets the course properties to the given course template defaults.
     * @param course
     * @param serviceLevel
     * @throws PersistenceException
     */
    public static void setCourseTemplateDefaults(Course course, Course.ServiceLevel serviceLevel)
            throws PersistenceException
    {
        try
        {
            DesignTemplateDbLoader designTemplateLoader = DesignTemplateDbLoader.Default.getInstance();
            DesignTemplate courseTemplate = null;
            // Only FULL and COMMUNITY have templates. Any other level, or a missing template,
            // raises PersistenceRuntimeException.
            if (Course.ServiceLevel.FULL.equals(serviceLevel)) 
            {
                courseTemplate = designTemplateLoader.loadByTemplateUid("COURSE_DEFAULT");
            } 
            else if (Course.ServiceLevel.COMMUNITY.equals(serviceLevel)) 
            {
                courseTemplate = designTemplateLoader.loadByTemplateUid("ORGANIZATION_DEFAULT");
            }

            if (null == courseTemplate) {
                throw new PersistenceRuntimeException("No default design template exists for " + serviceLevel.toExternalString());
            }
            
            // Nullable template fields overwrite the course only when set. The primitive fields
            // after this block are always copied.
            if (null != courseTemplate.getButtonStyleId()) { course.setButtonStyleId(courseTemplate.getButtonStyleId()); }
            if (null != courseTemplate.getLocale()) { course.setLocale(courseTemplate.getLocale()); }
            if (null != courseTemplate.getEnrollmentType()) { course.setEnrollmentType(courseTemplate.getEnrollmentType().getCourseEnrollment()); }
            if (null != courseTemplate.getDurationType()) { course.setDurationType(courseTemplate.getDurationType().getCourseDuration()); }
            if (null != courseTemplate.getPaceType()) { course.setPaceType(courseTemplate.getPaceType().getCoursePace()); }
            if (null != courseTemplate.getStartDate()) { course.setStartDate(courseTemplate.getStartDate()); }
            if (null != courseTemplate.getEndDate()) { course.setEndDate(courseTemplate.getEndDate()); }
            if (null != courseTemplate.getEnrollmentStartDate()) { course.setEnrollmentStartDate(courseTemplate.getEnrollmentStartDate()); }
            // The enrollment end date is taken from the template's end date, not from an
            // enrollment end field.
            if (null != courseTemplate.getEndDate()) { course.setEnrollmentEndDate(courseTemplate.getEndDate()); }
            if (null != courseTemplate.getEnrollmentAccessCode()) { course.setEnrollmentAccessCode(courseTemplate.getEnrollmentAccessCode()); }
            if (null != courseTemplate.getBannerImageFile()) { course.setBannerImageFile(courseTemplate.getBannerImageFile()); }
            if (null != courseTemplate.getNavStyle()) { course.setNavStyle(courseTemplate.getNavStyle().getCourseNavStyle()); }
            if (null != courseTemplate.getNavColorFg()) { course.setNavColorFg(courseTemplate.getNavColorFg()); }
            if (null != courseTemplate.getNavColorBg()) { course.setNavColorBg(courseTemplate.getNavColorBg()); }
            if (null != courseTemplate.getDefaultViewContent()) { course.setDefaultViewContent(courseTemplate.getDefaultViewContent().getCourseContentView()); }
            
            course.setAbsoluteLimit(courseTemplate.getAbsoluteLimit());
            course.setSoftLimit(courseTemplate.getSoftLimit());
            course.setUploadLimit(courseTemplate.getUploadLimit());
            course.setNumDaysOfUse(courseTemplate.getNumDaysOfUse());
            course.setFee(courseTemplate.getFee());
            course.setIsNavCollapsible(courseTemplate.getIsNavCollapsible());
            course.setAllowGuests(courseTemplate.getAllowGuests());
            course.setIsLockedOut(courseTemplate.getIsLockedOut());
            course.setHasDescriptionPage(courseTemplate.getHasDescriptionPage());
            course.setIsAvailable(courseTemplate.getIsAvailable());
            course.setAllowObservers(courseTemplate.getAllowObservers());
        }
        catch (PersistenceException e)
        {
            // Load failures are rethrown wrapped with a settings message.
            throw new PersistenceException("Error loading course default settings.", e);
        }
    }

    /** function will filter courses that do not allow guests
     * @param courseList
     * @param userId
     * @return List<Course> courseList or filtered
     */
    public List<Course> filterOutNoGuestCoursesForGuestUser(List<Course> courseList, Id userId)    {
        if (courseList == null ) {
            return courseList;
        }

        List<Course> filtered = new ArrayList<Course>();
        List<CourseMembership> guestmemberships = null;

        for (Course c : courseList)
        {
            if (!c.getAllowGuests())
            {
                if (guestmemberships == null)
                {
                    List<CourseMembership.Role> roles = new ArrayList<CourseMembership.Role>();
                    roles.add(CourseMembership.Role.GUEST);

                    try
                    {
                        guestmemberships = CourseMembershipDbLoader.Default.getInstance().loadByUserIdAndRoles(
                                userId,
                                null,
                                roles);
                    }
                    catch(PersistenceException e)
                    {
                        return courseList;
                    }

                    if(guestmemberships.size() == 0)
                    {
                        return courseList;
                    }
                }
                boolean foundGuest = false;
                for(CourseMembership guest : guestmemberships)
                {
                    if(guest.getCourseId().equals(c.getId()))
                    {
                        foundGuest = true;
                    }
                }
                if(foundGuest==true)
                {
                    //guest membership in a course that disallows guests, skip -- is filtered
                    continue;
                }
            }
            filtered.add(c);
        }
        return filtered;
    }
    
    /**
     * Check if a course is available by duration. It's used to quickly analyze what are available courses for today.
     * Note: this method needs the CourseMembership bbAttribute attached to the course object.
     *       You can get one by calling findOrCreateAllMemberships.
     * 
     * @param course
     * @return Determine if the course is available by duration.  Determine if the user has VIEW_UNAVAILABLE_COURSE Entitlement is done inside the function
     */
    public static boolean isCourseAvailable(Course course) {
        
        CourseMembership cm = null;
        
        // get the cached course membership from the course object if we can.
        // note: the cached course membership might not exist at all
        cm = (CourseMembership)course.getBbAttributes().getObject("Role");

        if (cm==null || cm.getRole() == null || cm.getRole().getIdentifier() == null) {
        	Context context = ContextManagerFactory.getInstance().getContext();
        	// it's possible the course object itself is the course. So check it first
        	try {
	        	if (course.getId().equals(context.getCourseId())) {
	        		cm = context.getCourseMembership();
	        	} else {
	        		cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), context.getUserId());
	        	}
        	
        	} catch (KeyNotFoundException e)
        	{
        		// ignore
        	}
        	catch (Exception e) {
        		LogServiceFactory.getInstance().logError("Failed to load membershipList", e);
        	} // end of try - catch-all
        }
        
        return courseIsAvailableByDuration(true, course, new Date(), null, cm);
    }
    
    /**
     * Check if a course can be bypassed by CourseMembership.
     * @param course
     * @param courseMembership
     * @return Determine if the course can be bypassed.
     */
    public static boolean isCourseBypassed(Course course, CourseMembership courseMembership) {
    	// With no membership given, the context membership must also be available to count as
    	// bypassed. A membership that is passed in is trusted as is.
    	if (courseMembership == null) {
    		CourseMembership contextMembership = getContextUsersMembership(course);
    		return (contextMembership != null && contextMembership.getIsAvailable() && contextMembership.getIsCourseBypassed());    		
    	} else {
    		return (courseMembership.getIsCourseBypassed()); 
    	}
    }
    
    /**
     * Checks if a course is available.  This does not take into account the duration of the course.
     * <p>
     * A course is available if it is available or if caller has the VIEW_UNAVAILABLE_COURSE entitlement
     * or if the course is bypassed (See also isCourseBypassed).
     * 
     * @param course
     * @param courseMembership
     * @param checkEntitlement
     * @return
     */
    public static boolean isCourseAvailableIgnoringDuration(Course course, CourseMembership courseMembership, Boolean checkEntitlement)
    {    	    	
    	// Course is available, so return true
    	if (course!=null && course.getIsAvailable()) {
    		return true;
    	}
    	
    	// If a user has this entitlement then return true
    	if(checkEntitlement && CourseEntitlement.VIEW_UNAVAILABLE_COURSE.isEntitled()) {
    		return true;
    	}
    	
    	if (courseMembership!=null) {
    		return courseMembership.getIsCourseBypassed();
    	}
    	
    	// This is a last resort check, do so only if no courseMembership was passed in.
    	CourseMembership contextMembership = getContextUsersMembership(course);
    	if (contextMembership != null) {
    		return contextMembership.getIsCourseBypassed();
    	}

        return false;
    }
    
    /**
     * Converts bytes into megabytes. Keeps the negative # (-1); basically anything under zero. 
     * These will be used in properties/user interface (which uses megabytes) 
     * - needed so that (units of 1024^2) match up to the ones on the properties pages.
     * @param bytes
     * @return String: value in megabytes 
     */
    public static String bytesToMB(long bytes){
    	
    	// Negative values, such as -1 for unlimited, are passed through unchanged. Otherwise the
    	// value is truncated, so 1572864 bytes gives "1".
    	long quotaInMB = bytes;

    	if( bytes  > -1 ){
    		quotaInMB = bytes / (1024 * 1024);
    	}
    	
    	return Long.toString(quotaInMB);
    }
    
    public static long mbToBytes(String mb) {
    	// Any negative input becomes -1, meaning unlimited. A non-numeric string throws
    	// NumberFormatException. Very large values overflow the multiplication silently.
    	long sizeInMb = Long.parseLong(mb);
    	
    	if(sizeInMb >= 0) {
    		sizeInMb = sizeInMb*1024*1024;
    	}
    	else {
    		// unlimited
    		sizeInMb = -1L;
    	}
    	
    	return sizeInMb;
    }
    
    /**
     * Checks to see if a course is an ultra course.
     * @param courseId
     * @return
     * @throws PersistenceException
     */
    public static boolean isUltraCourse(Id courseId) throws PersistenceException {
        Context context = ContextManagerFactory.getInstance().getContext();
        // The context course is reused to avoid a lookup. Other courses are loaded and may throw
        // PersistenceException.
        if (courseId.equals(context.getCourseId())) {
            return isUltraCourse(context.getCourse());
        } else {
            Course course = CourseManagerFactory.getInstance().getCourse(courseId);
            return isUltraCourse(course);
        }
    }

    /**
     * Exception-safe version of isUltraCourse(Id). Will return 'false' on exception!
     * @param courseId
     * @return
     */
    public static boolean safeIsUltraCourse(Id courseId) {
        // Any exception, including a missing course, becomes false.
        return ExceptionUtil.prepareSafeCaller(() -> isUltraCourse(courseId))
                .onCatch(e -> Optional.of(false))
                .get();
    }

    /**
     * Checks to see if a course is an ultra course.
     * @param course
     * @return true if the course has an ultra status that is ultra
     */
    public static boolean isUltraCourse(Course course) {
       return course != null && course.getUltraStatus() != null && course.getUltraStatus().isUltra();
    }

    /**
     * @param course
     * @return the CourseMembership of the current 'context' user (use-agent) for the given 'course'.
     *    The caller should examine the returned CourseMembership for null before working with it.
     */
   private static CourseMembership getContextUsersMembership(Course course) {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      // The context membership is returned when it belongs to the given course, or when no course
      // is given. Otherwise a load is attempted. A non-member or a load failure gives null.
      if (ctx!=null && ctx.getCourseMembership()!=null
            && (course==null || course.getId().equals(ctx.getCourseMembership().getCourseId()))) {
         return ctx.getCourseMembership();
      } else if (ctx!=null && course!=null) {
         try {
            return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(
                  course.getId(), ContextManagerFactory.getInstance().getContext().getUserId());
         } catch (KeyNotFoundException knfe) {
            // user is not a member of this course - should not let them view the content
         } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Failed to find current user's membership ", e);
         }
      }
      return null;
   }
} // end of class
