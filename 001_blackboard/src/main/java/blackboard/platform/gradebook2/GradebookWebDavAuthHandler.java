/*
 * Decides whether the current user may fetch a gradebook file served through WebDAV paths.
 * handlesRequest claims paths whose fifth slash-separated segment is "gradebook". isAuthorized
 * parses the path into a map of course id, attempt, group attempt and grade detail ids plus a
 * notes flag, and puts the course on the current context. It then checks, in order, the notes
 * flag, the attempt, the group attempt and the grade detail. Users with the ViewCourseGrades
 * entitlement pass every check. Others need an available membership in the course and must be the
 * owner of the target grade or attempt. Any exception is logged and access is denied.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.ExtensionAuthHandler;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

public class GradebookWebDavAuthHandler implements ExtensionAuthHandler
{
  /**
   * Map keys filled by parameterMap; only COURSEID matches a literal path segment, while the
   * others name the extracted ids.
   */
  private static final String MAPKEY_COURSEID = "courses";
	private static final String MAPKEY_ATTEMPT_ID = "attemptid";
	private static final String MAPKEY_GROUPATTEMPT_ID = "groupattemptid";
	private static final String MAPKEY_GRADEDETAIL_ID = "gradedetailid";
	private static final String MAPKEY_NOTES_INDICATOR = "isfornotes";
	/**
	 * A leading slash gives an empty first element, so "/a/b/c/gradebook/x" splits to ["", "a",
	 * "b", "c", "gradebook", "x"] and index 4 holds "gradebook".
	 */
	private static final int GRADEBOOK_INDEX = 4;

  @Override
  public boolean handlesRequest(String resourcePath)
  {
    // Paths with four or fewer segments after splitting are never claimed.
    String[] parsedURI = resourcePath.split("/");
    if(parsedURI.length > GRADEBOOK_INDEX) {
      return "gradebook".equals(parsedURI[GRADEBOOK_INDEX]);
    } else {
      return false;
    }
  }

  @Override
  public boolean isAuthorized(String resourcePath)
  {
    Map<String, String> parameterMap;
    try
    {
    	// Course id and target ids come from the path segments that follow marker names, for
    	// example "courses".
    	parameterMap = parameterMap(resourcePath);
    	String courseIdStr = parameterMap.get(MAPKEY_COURSEID);
        Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseIdStr);
        // The loaded course is placed on the current context before any entitlement check below
        // runs.
        Context ctx = ContextManagerFactory.getInstance().getContext();
        ((ContextImpl)ctx).setCourse(course);
        String forNotes = parameterMap.get(MAPKEY_NOTES_INDICATOR); 
        // The notes flag takes priority over any id in the path: only the entitlement decides
        // access, and ownership is not checked.
        if(forNotes != null) {
          // Notes paths are only served to users who can view course grades
          return GradebookEntitlement.ViewCourseGrades.isEntitled();
        }
        // The first non-empty id found wins, in the order attempt, group attempt, grade detail.
        String attemptId = parameterMap.get(MAPKEY_ATTEMPT_ID);
        if(StringUtil.notEmpty(attemptId)) {
        	return authorizeByAttemptId(course, attemptId);
        }
        String groupAttemptId = parameterMap.get(MAPKEY_GROUPATTEMPT_ID);
        if(StringUtil.notEmpty(groupAttemptId)) {
        	return authorizeByGroupAttemptId(course, groupAttemptId);
        }
        String gradeDetailIdAsString = parameterMap.get(MAPKEY_GRADEDETAIL_ID);
        // A path with none of the three ids throws; the catch below logs it and denies access.
        if(!StringUtil.notEmpty(gradeDetailIdAsString)) {
        	throw new BbSecurityException("Valid id is not found in the URI.");
        }
        return authorizeByGradeId(course, gradeDetailIdAsString);
    }
    catch (Exception e)
    {
      // Every failure, including security, persistence and cast errors, falls through to a false
      // result.
      LogServiceFactory.getInstance().logError("Error occurred serving private file. URI was " + resourcePath, e);
    }
    return false;
  }

  /**
   * A user without the entitlement must hold an available membership. The group attempt is loaded
   * and the manager is asked for that user's individual attempt within it, and access is granted
   * only if one exists. A missing group attempt denies access.
   */
  private boolean authorizeByGroupAttemptId(Course course, String groupAttemptId) throws Exception {
	  if(GradebookEntitlement.ViewCourseGrades.isEntitled()) {
		  return true;
	  } else {
		  CourseMembership currentUserCourseMembership = getCurrentUserCourseMembership(course);
		  if(currentUserCourseMembership.getIsAvailable()) {
		    	Id groupAttemptIdObject = Id.generateId(GroupAttempt.DATA_TYPE, groupAttemptId);
		    	GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptIdObject);
		    	if(groupAttempt != null) {
		    		GradableItem gradableItem = GradableItemDAO.get().loadById(groupAttempt.getGradableItemId());
		            GroupAttemptManager groupAttemptManager = GroupAttemptManagerFactory.getInstanceNoTransaction();
		        	AttemptDetail attempt = groupAttemptManager.getIndividualAttemptByGroupAttempt(groupAttempt, gradableItem.getId(), currentUserCourseMembership.getId());
		        	return null != attempt;
		    	}
		  }
	  }
	  return false;
  }
  
  @VisibleForTesting
  boolean authorizeByGradeId(Course course, String gradeDetailIdAsString) throws PersistenceException {
	  if(GradebookEntitlement.ViewCourseGrades.isEntitled()) {
		  return true;
	  } else {
        Id gradeDetailId = Id.generateId(GradeDetail.DATA_TYPE, gradeDetailIdAsString);
        GradeDetail gradeDetail = GradeDetailDAO.get().loadById(gradeDetailId);
        if(gradeDetail != null) {
          return canViewFile(course, gradeDetail.getCourseUserId());
        }
	  }
	  return false;
  }

  @VisibleForTesting
  boolean authorizeByAttemptId(Course course, String attemptIdAsString) throws PersistenceException {
	  if(GradebookEntitlement.ViewCourseGrades.isEntitled()) {
		  return true;
	  } else {
        Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, attemptIdAsString);
        GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetailByAttempt(attemptId);
        if(gradeDetail != null) {
          return canViewFile(course, gradeDetail.getCourseUserId());
        }
	  }
	  return false;
  }
  @VisibleForTesting
  boolean canViewFile(Course course, Id targetCourseMembershipId) throws PersistenceException {
    CourseMembership currentUserCourseMembership = getCurrentUserCourseMembership(course);
    if(currentUserCourseMembership.getIsAvailable()) {
      // Rebuilds the membership's key as a CourseUserInformation Id, so it has the same data type
      // as the grade detail's course user id being compared.
      Id currentUserInformationId = toCourseUserInformationId(currentUserCourseMembership);
      return GradebookEntitlement.ViewCourseGrades.isEntitled() || fileIsIntendedForUser(targetCourseMembershipId, currentUserInformationId);
    }
    return false;
  }

  private CourseMembership getCurrentUserCourseMembership(Course course) throws PersistenceException
  {
    Context ctx2 = ContextManagerFactory.getInstance().getContext();
    // Uses the user on the current context, which is the requester being authorized.
    return CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(), ctx2.getUserId());
  }

  private Id toCourseUserInformationId(CourseMembership currentUserCourseMembership) throws PersistenceException
  {
    PkId currentUserCourseMembershipId = (PkId)currentUserCourseMembership.getId();
    return Id.generateId(CourseUserInformation.DATA_TYPE, currentUserCourseMembershipId.getKey());
  }

  private boolean fileIsIntendedForUser(Id targetCourseMembershipId, Id currentUserCourseMembershipId)
  {
    return (currentUserCourseMembershipId.equals(targetCourseMembershipId));
  }

  /**
   * Walks every segment and, when it meets a marker name, takes the next segment as the value; a
   * later marker of the same kind overwrites an earlier one. For
   * "/x/courses/C1/gradeDetailNotes/_5_1", this gives courses=C1, gradedetailid=_5_1 and
   * isfornotes=true. "groupattempt" is matched ignoring case, while every other name, including
   * "groupattemptNotes", must match exactly.
   */
  private Map<String, String> parameterMap(String resourcePath)
  {
	final String EXTENDED_GRADE_HISTORY_PATH = "gradeHistory";
	final String EXTENDED_GRADE_HISTORY_NOTES_PATH = "gradeHistoryNotes";
	final String EXTENDED_GRADE_DETAIL_PATH = "gradeDetail";
	final String EXTENDED_GRADE_DETAIL_NOTES_PATH = "gradeDetailNotes";
	final String EXTENDED_ATTEMPT_PATH = "attempt";
	final String EXTENDED_ATTEMPT_NOTES_PATH = "attemptNotes";
	final String EXTENDED_GROUPATTEMPT_PATH = "groupattempt";
	final String EXTENDED_GROUPATTEMPT_NOTES_PATH = "groupattemptNotes";
	Map<String, String> parameterMap = new HashMap<>();
    if(resourcePath != null) {
    	String[] parsedURI = resourcePath.split("/");
    	for(int i = 0; i < parsedURI.length; i++) {
    		String pathPart = parsedURI[i];
    		boolean isNotes = false;
    		if(pathPart.equals(MAPKEY_COURSEID)) {
    			String courseId = getNextElement(parsedURI, i + 1);
    			if(courseId != null) {
    				parameterMap.put(MAPKEY_COURSEID, courseId);
    			}
    		} else if (pathPart.equals(EXTENDED_ATTEMPT_PATH) || (isNotes = pathPart.equals(EXTENDED_ATTEMPT_NOTES_PATH))) {
    			String attemptId = getNextElement(parsedURI, i + 1);
    			if(attemptId != null) {
    				parameterMap.put(MAPKEY_ATTEMPT_ID, attemptId);
    			}
    		} else if (pathPart.equalsIgnoreCase(EXTENDED_GROUPATTEMPT_PATH) || (isNotes = pathPart.equals(EXTENDED_GROUPATTEMPT_NOTES_PATH))) {
    			String attemptId = getNextElement(parsedURI, i + 1);
    			if(attemptId != null) {
    				parameterMap.put(MAPKEY_GROUPATTEMPT_ID, attemptId);
    			}
    		} else if (pathPart.equals(EXTENDED_GRADE_DETAIL_PATH) || (isNotes = pathPart.equals(EXTENDED_GRADE_DETAIL_NOTES_PATH))
    					|| pathPart.equals(EXTENDED_GRADE_HISTORY_PATH) || (isNotes = pathPart.equals(EXTENDED_GRADE_HISTORY_NOTES_PATH))) {
    			String gradeDetailId = getNextElement(parsedURI, i + 1);
    			if(gradeDetailId != null) {
    				parameterMap.put(MAPKEY_GRADEDETAIL_ID, gradeDetailId);
    			}
    		}
    		// isNotes is reset for each segment, and a notes marker sets the flag even when no id
    		// follows it.
    		if(isNotes) {
    			parameterMap.put(MAPKEY_NOTES_INDICATOR, "true");
    		}
    	}
    }

    return parameterMap;
  }

  private String getNextElement(String[] parsedURI, int indexToGet)
  {
    // Equivalent to indexToGet < length; a marker at the last segment, such as a path ending in
    // "courses", yields null and adds no entry.
    if(parsedURI.length >= indexToGet+1) {
      return parsedURI[indexToGet];
    } else {
      return null;
    }
  }
}
