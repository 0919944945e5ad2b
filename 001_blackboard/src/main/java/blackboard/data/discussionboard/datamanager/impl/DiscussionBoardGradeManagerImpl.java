/*
 * Connects discussion forums and threads to gradebook columns (gradable items) and to their stored
 * outcomes. A forum keeps its grade handle in a forum property, and a thread keeps it as the
 * message's link ref id. The course id plus that handle locate the column and its outcome
 * definition. Column creation runs through a chain of overloads that all end in the
 * eleven-argument createGradableItem, which either updates the existing column for the handle or
 * creates one. Further methods read per-member grades into maps, write or delete attempts, and
 * delete forums along with their columns or hand those columns to the grade center.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardManager;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerExFactory;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.NoSuchOutcomeException;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares no fields of its own. Every method fetches loader, DAO or manager instances per call,
 * so calls do not depend on each other's order.
 */
public class DiscussionBoardGradeManagerImpl extends DiscussionBoardManager implements DiscussionBoardGradeManagerEx
{

	/**
	 * Score provider handle used for discussion board grade columns.
	 */
	public static final String DB_GRADE_SCORE_PROVIDER_HANDLE = "resource/x-bb-forumlink";


	/**
	 * The handle comes from getForumGradeHandle and the course from the forum's conference. A
	 * KeyNotFoundException for the forum, conference or item yields null, so a missing row reads
	 * as an ungraded forum. Other persistence errors propagate.
	 */
	@Override
	public GradableItem loadGradableItemByForumId(Id forumId)
	throws PersistenceException
	{
		String uuid = getForumGradeHandle(forumId);

		// StringUtil.notEmpty is false for a null or empty handle, so a forum that was never
		// graded returns null before any forum or conference row is loaded.
		if (!StringUtil.notEmpty(uuid))
			return null;

		try
		{
			// Null here means the conference's course id was invalid, as normalized by
			// getConferenceCourseOwnerIdByForumId.
			Id courseId = getConferenceCourseOwnerIdByForumId(forumId);
			if(null == courseId) return null;
			return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
		}
		catch (KeyNotFoundException knf)
		{
			return null;
		}
	}


	/**
	 * Gets the course ID of the conference that owns the forum.
	 *
	 * @return the course id to load a gradable item for, or null if it is not valid
	 */
	protected Id getConferenceCourseOwnerIdByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
	{
		// The path is forum, then its conference, then the course. A missing forum or conference
		// surfaces as KeyNotFoundException, which both callers in this class turn into a null
		// result.
		Forum f = ForumDbLoader.Default.getInstance().loadById(forumId);

		Conference db = ConferenceDbLoader.Default.getInstance().loadById(f.getConferenceId());

		Id courseId = db.getCourseId();

		// Invalid ids become null so callers need only one null test instead of Id.isValid.
		if(!Id.isValid(courseId)) courseId = null;

		return courseId;
    }


   /**
	* Loads the outcome definition matching the forum's course id and grade handle.
	*
    * @param forumId
	* @return the outcome definition, or null if the forum has no grade handle or course
	* @throws PersistenceException
	*/
    @Override
    public OutcomeDefinition loadOutcomeDefinitionByForumId(Id forumId) throws PersistenceException {
		// StringUtil.isEmpty rejects null or empty handles. The course comes from the forum
		// manager rather than the conference chain used by loadGradableItemByForumId.
		String uuid = getForumGradeHandle(forumId);
		if (StringUtil.isEmpty(uuid))
			return null;

		Id courseId = ForumManagerExFactory.getInstance().getCourseId(forumId);
		if (!Id.isValid(courseId))
			return null;

		OutcomeDefinitionDbLoader ocLoader = OutcomeDefinitionDbLoader.Default.getInstance();
		OutcomeDefinition oc = null;

		try
		{
			oc = ocLoader.loadByCourseIdAndLinkRefId(courseId, uuid);
		}
		catch (KeyNotFoundException knf)
		{
            // A handle that matches no outcome definition is reported as an error here, with the
            // original exception kept as the cause. loadOutcomeDefinitionByForumIdAndCourseId
            // returns null in the same case.
            String msg = "The connection for the gradebook has been lost. It must be redefined in Modify Forum.";
			throw new KeyNotFoundException(msg, knf);
		}
		return oc;
    }

	/**
	 * The caller supplies the course id, which is not validated here. A KeyNotFoundException from
	 * the DAO is not caught and propagates.
	 */
	@Override
	public GradableItem loadGradableItemByForumIdAndCourseId(Id forumId, Id courseId) throws PersistenceException
	{
		String uuid = getForumGradeHandle(forumId);
		if (StringUtil.isEmpty(uuid))
			return null;
		return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);

	}

	@Override
	public OutcomeDefinition loadOutcomeDefinitionByForumIdAndCourseId(Id forumId, Id courseId)
					throws PersistenceException {

		String uuid = getForumGradeHandle(forumId);
		// The trim makes a whitespace-only handle such as "  " count as empty, which the isEmpty
		// checks elsewhere in this class do not do.
		if (uuid == null || uuid.trim().equals(""))
			return null;
		OutcomeDefinitionDbLoader ocLoader = OutcomeDefinitionDbLoader.Default.getInstance();
		OutcomeDefinition oc = null;

		try
		{
			// A missing definition is swallowed, so null is returned. loadGradeHashByForumId
			// relies on that null to return an empty map.
			oc = ocLoader.loadByCourseIdAndLinkRefId(courseId, uuid);
		}
		catch (KeyNotFoundException knf)
		{
		}
		return oc;
	}


	@Override
	public GradableItem loadGradableItemByThreadId(Id threadId)
	throws PersistenceException
	{
		// If the thread id does not exist, the loader's KeyNotFoundException propagates to the
		// caller. loadGradableItemForThread only catches it for the forum and conference lookups.
		Message m = MessageDbLoader.Default.getInstance().loadById(threadId);
		return loadGradableItemForThread(m);
	}

	@Override
	public GradableItem loadGradableItemForThread(Message msg)
	throws PersistenceException
	{
		// A thread's grade handle is its own link ref id. The course, however, is found through
		// the thread's forum and that forum's conference.
		String uuid = msg.getLinkRefId();
		if (!StringUtil.notEmpty(uuid))
			return null;

		try
		{
			Id courseId = getConferenceCourseOwnerIdByForumId(msg.getForumId());
			if(null == courseId) return null;
			return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
		}
		catch (KeyNotFoundException knf)
		{
			return null;
		}
	}

	/**
	 * Loads the outcome definition matching the thread's course id and link ref id.
	 *
	 * @throws PersistenceException 
	 */
    @Override
    public OutcomeDefinition loadOutcomeDefinitionByThreadId(Id threadId) throws PersistenceException {
		// Unlike the forum variant, a missing outcome definition is not caught here, so the
		// loader's KeyNotFoundException reaches the caller.
		String uuid = getThreadGradeHandle(threadId);
		if (StringUtil.isEmpty(uuid))
			return null;

		Id courseId = MessageManagerExFactory.getInstance().getCourseId(threadId);
		if (!Id.isValid(courseId))
			return null;

		OutcomeDefinitionDbLoader ocLoader = OutcomeDefinitionDbLoader.Default.getInstance();

		return ocLoader.loadByCourseIdAndLinkRefId(
									courseId, uuid);
    }

    @Override
    public String getForumGradeHandle(Id forumId) throws PersistenceException {
        // A new ForumManagerImpl is created on each call. The cast assumes the FORUM_GRADE_HANDLE
        // property holds a String, and a missing property is returned as-is.
        ForumManagerImpl forumMgrImpl = new ForumManagerImpl();
        return (String) forumMgrImpl.getForumProperty("FORUM_GRADE_HANDLE", forumId);
    }

    @Override
    public String getThreadGradeHandle(Id threadId) throws PersistenceException
    {
        MessageManagerImpl messsageMgrImpl = new MessageManagerImpl();
        // Loads the whole thread message only to read its link ref id.
        Message thread = messsageMgrImpl.loadById(threadId);
        return thread.getLinkRefId();
    }


	@Override
	public BigDecimal getForumPointsPossibleBigDecimal(Id forumId) throws PersistenceException
	{

		// A forum without a column gives null rather than zero, so callers can tell "not graded"
		// apart from "worth 0 points".
		GradableItem gi = loadGradableItemByForumId(forumId);
		if (gi != null)
			return gi.getPointsBigDecimal();
		return null;
	}



	@Override
	@Deprecated
	public float getForumPointsPossible(Id forumId) throws PersistenceException
	{
		GradableItem gi = loadGradableItemByForumId(forumId);
        if (gi != null)
            return gi.getPointsBigDecimal().floatValue();
        // NaN is the deprecated float form of "no column". Callers must test it with Float.isNaN,
        // because NaN never equals itself.
        return Float.NaN;
    }

	@Override
	public BigDecimal getThreadPointsPossibleBigDecimal(Id threadId) throws PersistenceException
	{

		GradableItem gi = loadGradableItemByThreadId(threadId);
		if (gi != null)
			return gi.getPointsBigDecimal();
		return null;
	}


	@Override
	@Deprecated
	public float getThreadPointsPossible(Id threadId) throws PersistenceException
	{
		GradableItem gi = loadGradableItemByThreadId(threadId);
        if (gi != null)
            return gi.getPointsBigDecimal().floatValue();
        return Float.NaN;
    }


	/**
	 * Create grade column for forum/thread.
	 * @param courseId the course id of the forum/thread
	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValue the max point possible
	 */
	@Deprecated
	public Id createGradableItem(Id courseId, String gradeColName, String linkRefId, double maxValue, Id groupId) {
		// BigDecimal.valueOf goes through Double.toString, so a double of 10.1 becomes 10.1 rather
		// than the long binary expansion that new BigDecimal(double) would give. The other
		// deprecated double overloads convert the same way.
		return createGradableItem(courseId, gradeColName, linkRefId, BigDecimal.valueOf(maxValue), groupId);
	}

	/**
	 * Create grade column for forum/thread.
	 * @param courseId the course id of the forum/thread
	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValueBD the max point possible
	 */
	@Override
	public Id createGradableItem(Id courseId, String gradeColName, String linkRefId, BigDecimal maxValueBD, Id groupId)
	{
		// Delegates with no activity count column definitions.
		return createGradableItem(courseId, gradeColName, linkRefId, maxValueBD, groupId, null) ;
	}

	/**
	 * Create grade column for forum/thread.
	 * @param courseId the course id of the forum/thread
	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValue the max point possible
	 */
	@Deprecated
	public Id createGradableItem(Id courseId, String gradeColName, String linkRefId, double maxValue, Id groupId, List<ActivityCountColumnDef> colDefs) {
		return createGradableItem(courseId, gradeColName, linkRefId, BigDecimal.valueOf(maxValue), groupId, colDefs);
	}


	/**
	 * @param courseId
	 * @param gradeColName
	 * @param linkRefId
	 * @param maxValueBD
	 * @param groupId
	 * @param colDefs
	 * @return gradableItem ID
	 */
	@Override
	public Id createGradableItem(Id courseId, String gradeColName, String linkRefId, BigDecimal maxValueBD,
								 Id groupId, List<ActivityCountColumnDef> colDefs)
	{
		// Delegates with no old forum id, so no due date is copied from another forum's column.
		return  createGradableItem( courseId, gradeColName, linkRefId, maxValueBD, groupId, colDefs, null);
	}

	/**
	 * Create grade column for forum/thread.
	 * @param courseId the course id of the forum/thread
	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValue the max point possible
	 */
	@Deprecated
	public Id createGradableItem(Id courseId, String gradeColName, String linkRefId, double maxValue, Id groupId, List<ActivityCountColumnDef> colDefs, Id oldForumId)
	{
		return  createGradableItem( courseId,  gradeColName,  linkRefId,  BigDecimal.valueOf(maxValue), groupId,  colDefs,
				 oldForumId);
	}

	/**
	 * @param courseId
	 * @param gradeColName
	 * @param linkRefId
	 * @param maxValueBigDecimal
	 * @param groupId
	 * @param colDefs
	 * @param oldForumId
	 * @return gradableItem ID
	 */
	@Override
	public Id createGradableItem(Id courseId, String gradeColName,
			String linkRefId, BigDecimal maxValueBigDecimal, Id groupId, List<ActivityCountColumnDef> colDefs, Id oldForumId)
	{
		// The id stays unset when a column already exists. The final overload then keeps that
		// column's current schema, because it only sets a schema id that is valid.
		Id schemaId = Id.UNSET_ID;

		GradableItem gi = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, linkRefId);

		//get the score grading schema id
		if (gi == null)
		{
			// Only the first schema returned for the score schema title is used. If none comes
			// back, schemaId stays unset.
			List<GradingSchema> schemas = GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, BaseGradingSchema.Type.SCORE.getTitle(), true);
			if (schemas != null && schemas.size() > 0)
				schemaId = schemas.get(0).getId();
		}

		try
		{
		    // An existing column keeps its own visibility and due date. A new one is visible to
		    // students and has no due date. Id.UNSET_ID as forumId makes getHardContentId return
		    // unset. A BbSecurityException is logged and null returned, so callers of this
		    // overload must handle a null id.
		    return createGradableItem(courseId, gradeColName, linkRefId, maxValueBigDecimal,
					schemaId, (gi != null)?gi.isVisibleToStudents():true, (gi != null)? gi.getDueDate() : null, groupId, Id.UNSET_ID, colDefs, oldForumId);
		} catch (BbSecurityException ex)
		{
			LogServiceFactory.getInstance().logError("Bb security exception",ex);
			return null;
		}
	}


	/**
	 * Gets the id of the content item linking to the forum, if exactly one link refers to it.
	 * @param forumId
	 */
	private Id getHardContentId(Id forumId)
	{
		// An invalid forum id skips the link query entirely.
		if (Id.isValid(forumId))
		{
			try
			{
				List<Link> links = LinkDbLoader.Default.getInstance().loadByReferredToIdAndType(forumId,
						Link.ReferredToType.FORUM);
				// Zero links or more than one both yield UNSET_ID, as does a single link whose
				// referrer is not content. A load failure is logged and also gives UNSET_ID
				// instead of failing column creation.
				if (links != null && links.size() == 1)
				{
					Link link = links.get(0);
					if (link.getReferrerType().equals(Link.ReferrerType.CONTENT))
					{
						return link.getReferrerId();
					}
				}
			}
			catch (PersistenceException pe)
			{
				LogServiceFactory.getInstance().logError("ReferredTOType is FORUM, ForumId is " + forumId, pe);
			}
		}

		return Id.UNSET_ID;
	}

	/**
	 * Create grade column for forum/thread.
	 * @param courseId the course id of the forum/thread
	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValue the max point possible
	 */
	@Deprecated
	public Id createGradableItem(Id courseId, String gradeColName,
			String linkRefId, double maxValue, Id schemaId,
			boolean visibleToStudents, Calendar dueDate, Id groupId, Id forumId, List<ActivityCountColumnDef> colDefs) throws BbSecurityException
	{
		// Same conversion as the other deprecated double overloads, with a null old forum id.
		return createGradableItem(courseId, gradeColName, linkRefId, BigDecimal.valueOf(maxValue),
				schemaId, visibleToStudents, dueDate, groupId, forumId, colDefs);
	}

	@Override
	public Id createGradableItem(Id courseId, String gradeColName,
			String linkRefId, BigDecimal maxValueBigDecimal, Id schemaId,
			boolean visibleToStudents, Calendar dueDate, Id groupId, Id forumId, List<ActivityCountColumnDef> colDefs)
	throws BbSecurityException
	{
		// Delegates with a null old forum id, so the supplied due date is used as given.
		return createGradableItem( courseId, gradeColName, linkRefId, maxValueBigDecimal,
					 schemaId, visibleToStudents, dueDate, groupId, forumId, colDefs, null);

	}

	/**
	 * Create grade column for forum/thread.
	 * @param courseId the course id of the forum/thread
	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValue the max point possible
	 */
	@Override
	@Deprecated
	public Id createGradableItem(Id courseId, String gradeColName,
			String linkRefId, double maxValue, Id schemaId,
			boolean visibleToStudents, Calendar dueDate, Id groupId, Id forumId, List<ActivityCountColumnDef> colDefs, Id oldForumId) throws BbSecurityException
	{
		// Converts the double with BigDecimal.valueOf and otherwise passes every argument through
		// unchanged.
		return createGradableItem(courseId, gradeColName, linkRefId, BigDecimal.valueOf(maxValue),
				schemaId, visibleToStudents, dueDate, groupId, forumId, colDefs, oldForumId);
	}

	/**
	 * Create grade column for forum/thread.

	 * @param gradeColName the grade column name
	 * @param linkRefId the connection id
	 * @param maxValue the max point possible
	 */
	@Override
	public Id createGradableItem(Id courseId, String gradeColName,
								String linkRefId, BigDecimal maxValue, Id schemaId,
								boolean visibleToStudents, Calendar dueDate, Id groupId, Id forumId, List<ActivityCountColumnDef> colDefs, Id oldForumId)
	throws BbSecurityException
	{
		// Whether a column exists for this course and link ref id decides between the update
		// branch and the create branch below.
		GradableItem gi = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, linkRefId);

		// notify only when the due date actually changes
		boolean isDueDateChanged = false;
		// The due date counts as changed in three cases: it is newly set where the column had
		// none; it is cleared where the column had one; or both are set but compareTo finds
		// different instants. Two null dates, or two calendars for the same instant, give false.
		// In that case the due date is left alone and notification is not requested.
		if( (dueDate != null && (gi == null || gi.getDueDate() == null)) || (dueDate == null && gi != null && gi.getDueDate() != null) ||
				(dueDate != null && gi != null && dueDate.compareTo(gi.getDueDate()) != 0))
			isDueDateChanged = true;

		if (gi != null)
		{
			// Edits a copy so the persist call can receive both the edited item and the original
			// gi side by side.
			GradableItem newGi = new GradableItem(gi);
			newGi.setTitle(gradeColName);
			newGi.setPointsBigDecimal(maxValue);
			newGi.setVisibleToStudents(visibleToStudents);
			// Without a change, the copy keeps the column's current due date.
			if (isDueDateChanged) newGi.setDueDate(dueDate);
			// An unset schema id, as passed by the seven-argument overload for existing columns,
			// keeps the current schema.
			if (Id.isValid(schemaId)) newGi.setGradingSchemaId(schemaId);
 	        // The update goes through the manager obtained without a security check. The
 	        // isDueDateChanged flag is passed along with the two items.
 	        GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItemAndNotify(newGi, gi,  null, isDueDateChanged);
		}
		else
		{
			// Every new discussion column is filed under this category title.
			String categoryTitle = "Discussion.name"; 
			// A valid group id marks the column as belonging to a group forum or thread. This flag
			// also triggers attendee enrollment below.
			boolean isGroupForumOrThread = Id.isValid(groupId);
			try
			{
				// Fetching due date of old GradableItem and passing it to create new gradable item. 
				if(Id.isValid(oldForumId)){
					GradableItem oldGradableItem = DiscussionBoardGradeManagerExFactory.getInstance().loadGradableItemByForumId(oldForumId);
					if(oldGradableItem != null){
						dueDate = oldGradableItem.getDueDate();
					}
				}
			} catch(PersistenceException e){
				LogServiceFactory.getInstance().logError("Failed to get dueDate from old GradableItem.", e);
			}
			// Creation uses the security-checked manager, so it can throw BbSecurityException to
			// the caller. The content id comes from the single content link found for forumId, or
			// is unset.
			gi = GradebookManagerFactory.getInstance().createGradableItem(gradeColName, courseId, maxValue,
					linkRefId, DB_GRADE_SCORE_PROVIDER_HANDLE, categoryTitle, schemaId,
					visibleToStudents, isGroupForumOrThread, getHardContentId(forumId), isDueDateChanged, dueDate);
			if(isGroupForumOrThread)
			{
				// Adds the group's members as attendees of the new column, keyed by the id the
				// manager returned.
				GradebookManagerFactory.getInstance().addAllAsAttendee(gi.getId(), groupId);
			}
		}
		// Runs for both branches, so activity count definitions are stored for updated and newly
		// created columns alike.
		InteractiveActivityManagerFactory.getInstance().persistActivityCountColumnDefs(gi.getId(),
																					 colDefs);
		return gi.getId();
	}



	// =========================================================================

	@Override
	public void deleteGradableItemByForumId(Id forumId) throws PersistenceException {
		// Deletes the forum column outright, with its grades. When the forum has no column,
		// nothing happens, and thread columns are not touched.
		GradableItem gi = loadGradableItemByForumId(forumId);
		if (gi != null)
			GradableItemDAO.get().deleteById(gi.getId());
	}

	@Override
	public void deleteGradableItemExternalReferencesByForumId(Id forumId) throws PersistenceException {
		// If the forum itself has a column, only that column is handed to the grade center and
		// thread columns are not checked. Otherwise each thread's column is handed over. Either
		// way the columns survive the forum.
		GradableItem gi = loadGradableItemByForumId(forumId);
		if (gi != null)
			GradebookManagerFactory.getGradableItemManager().transferOwnershipToGradeCenter(gi.getId());
		else
		{
		    MessageManagerImpl messageMgrImpl = new MessageManagerImpl();
	        List<Message> threads  = messageMgrImpl.loadAllByForum(forumId);
	        if (CollectionUtils.notEmpty(threads))
	        {
	            for (Message thread: threads)
	            {
	                GradableItem giThread = loadGradableItemByThreadId(thread.getId());
	                if (giThread != null)
	        			GradebookManagerFactory.getGradableItemManager().transferOwnershipToGradeCenter(giThread.getId());
	            }
	        }
		}
	}

	@Override
	public void deleteGradableItemByThreadId(Id threadId) throws PersistenceException {
		// Deletes the thread's column if one exists. If the thread id does not exist,
		// loadGradableItemByThreadId propagates the KeyNotFoundException.
		GradableItem gi = loadGradableItemByThreadId(threadId);
		if (gi != null)
			GradableItemDAO.get().deleteById(gi.getId());
	}

    /**
     * Load grade by forum id.
     *
     * @return a hashMap with list of grades by <code>CourseMembershipId</code>
     *         override grade is stored as the first element and grade is the second in the list
     */
    @Override
    public Map<Long, List<String>> loadGradeHashByForumId(Id forumId) throws PersistenceException {

		// An invalid course id is reported as a NullPointerException carrying the forum's external
		// id, not as a PersistenceException.
		Id courseId = ForumManagerExFactory.getInstance().getCourseId(forumId);
		if (!Id.isValid(courseId))
			throw new NullPointerException("no course Id found for forum " + forumId.toExternalString());

		return loadGradeHashByForumId(forumId, courseId);
   }

    @Override
    public Map<Long, List<String>> loadGradeHashByForumId(Id forumId, Id courseId) throws PersistenceException {
        // Keys are the numeric keys of course membership PkIds. Each value is a two-element list
        // with the override grade first and the attempt grade second, where "" means no attempt
        // grade. A later outcome for the same membership overwrites the earlier one.
        Map<Long, List<String>> map = new HashMap<Long, List<String>>();

        OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
        OutcomeDefinition ocd = null;
        Attempt attempt = null;

        try {
            // A missing handle or definition gives an empty map rather than an error.
            ocd = loadOutcomeDefinitionByForumIdAndCourseId(forumId, courseId);

            if (ocd == null) {
                return map;
            }

            List<Outcome> outcomes = ocLoader.loadByOutcomeDefinitionId(ocd.getId());

            for (Outcome oc : outcomes) {
				attempt = oc.getAttemptBasedOnAggregationModel();

                // A manual grade with no attempts is stored on the outcome alone, so the entry
                // becomes [manual grade, ""].
                if(oc.getManualGrade()!=null && oc.getFirstAttemptId()==null) {
	        			String strOverrideGrade = oc.getManualGrade();
						List<String> grades = new ArrayList<String>();
						grades.add(strOverrideGrade);
						grades.add("");
						// The cast assumes the membership id is a PkId. A ClassCastException is
						// wrapped into the PersistenceException thrown below.
						map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
                        continue;
                }

                //If the override grade exists, load that and the value
                String strGrade = oc.getScoreBigDecimal().toPlainString();
				String strOverrideGrade = null;
				if(strGrade!=null && !strGrade.equals("")) {
					// When an attempt was chosen by the aggregation model, the entry is [manual
					// grade, which may be null, attempt grade].
					if(attempt != null) {
						strOverrideGrade = oc.getManualGrade();
						strGrade = attempt.getGrade();
						List<String> grades = new ArrayList<String>();
						grades.add(strOverrideGrade);
						grades.add(strGrade);
						map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
					} else {
						strOverrideGrade = oc.getManualGrade();
						List<String> grades = new ArrayList<String>();
						grades.add(strOverrideGrade);
						grades.add("");
						map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
					}
				} else {
	                // This branch stores the outcome's grade text paired with an empty second
	                // element.
	                List<String> grades = new ArrayList<String>();
	                grades.add(oc.getGrade());
	                grades.add("");
	                map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
				} 
            }
        } catch (Exception ex) {
            // Every failure in the loop, runtime exceptions included, leaves this method as a
            // PersistenceException naming the forum, and no partial map is returned.
            throw new PersistenceException("Failed to load grades for forum " + forumId, ex);
        }

        return map;
    }

    /**
     * Load grade by thread id
     * @return a hashMap with list of grades by <code>CourseMembershipId</code>
     * override grade is stored as the first element and grade is the second in the list
     * @throws PersistenceException
     */
    @Override
    public Map<Long, List<String>> loadGradeHashByThreadId(Id threadId) throws PersistenceException {

        Map<Long, List<String>> map = new HashMap<Long, List<String>>();

        OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
        OutcomeDefinition ocd = null;
        Attempt attempt = null;
        try {
            // A KeyNotFoundException from loadOutcomeDefinitionByThreadId, for a missing
            // definition or thread, is caught below and wrapped, so it never escapes unwrapped.
            ocd = loadOutcomeDefinitionByThreadId(threadId);

            if (ocd == null) {
                return map;
            }

            List<Outcome> outcomes = ocLoader.loadByOutcomeDefinitionId(ocd.getId());

            for (Outcome oc : outcomes) {
				// The same two-element [override, grade] layout as the forum version is built from
				// the attempt the aggregation model picks.
				attempt = oc.getAttemptBasedOnAggregationModel();
				//outcome override grade
				//if oc.getAttemptId then override is stored in attempt else in outcome object
				if(oc.getManualGrade()!=null && oc.getFirstAttemptId()==null) {
					String strOverrideGrade = oc.getManualGrade();
					List<String> grades = new ArrayList<String>();
					grades.add(strOverrideGrade);
					grades.add("");
					map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
					continue;
				}
				
				 //If the override grade exists, load that and the value
                String strGrade = oc.getScoreBigDecimal().toPlainString();
				String strOverrideGrade = null;
				if(strGrade!=null && !strGrade.equals("")) {
					if(attempt != null) {
						strOverrideGrade = oc.getManualGrade();
						strGrade = attempt.getGrade();
						List<String> grades = new ArrayList<String>();
						grades.add(strOverrideGrade);
						grades.add(strGrade);
						map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
					} else {
						List<String> grades = new ArrayList<String>();
						strOverrideGrade = oc.getManualGrade();
						grades.add(strOverrideGrade);
						grades.add("");
						map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
					}
				} else {
	                List<String> grades = new ArrayList<String>();
	                // In this branch the thread version stores the plain score string as the first
	                // element.
	                grades.add(oc.getScoreBigDecimal().toPlainString());
	                grades.add("");
	                map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
				} 
            }
        } catch (Exception ex) {
            // Wraps every failure, including a missing outcome definition, so callers see only
            // PersistenceException.
            throw new PersistenceException("Failed to load grades for thread " + threadId, ex);
        }

        return map;
    }

    @Override
    public void createOutcome(OutcomeDefinition ocd, CourseMembership cm, String points)
            throws PersistenceException, ValidationException {
        OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
        Outcome oc = null;
        Attempt attempt = null;

        Calendar cal = Calendar.getInstance();

        try {
            // Reloads the definition's outcomes so findOutcome searches current rows. Any
            // exception here, including the lookup failing because the member has no outcome,
            // falls into the catch, which builds a new outcome instead.
            ocd.setOutcomes(ocLoader.loadByOutcomeDefinitionId(ocd.getId()));
            oc = ocd.findOutcome(cm.getId());
            oc.setModifiedDate(cal);
        } catch (Exception ex) {
            oc = new Outcome();
            oc.setCreatedDate(cal);
            oc.setOutcomeDefinitionId(ocd.getId());
            oc.setCourseMembershipId(cm.getId());

            OutcomeDbPersister ocPersister = OutcomeDbPersister.Default.getInstance();
            // The new outcome is persisted here, before the attempt is linked to it through
            // oc.getId() at the end of the method.
            ocPersister.persist(oc);
        }

        // A newly created outcome has no attempts yet, so it takes the first branch and gains a
        // completed attempt.
        attempt = oc.getAttemptBasedOnAggregationModel();
        if (attempt == null) {
            attempt = new Attempt();
            attempt.setStatus(IAttempt.Status.COMPLETED);
            attempt.setGrade(points);
            // Null or empty points store a score of zero while the grade keeps the raw text. Text
            // like "8.5" becomes the score 8.5, and non-numeric text makes the BigDecimal
            // constructor throw NumberFormatException.
            if(points!=null && !points.equals("")) {
	            attempt.setScore(new BigDecimal(points));
            } else {
	        		attempt.setScore(BigDecimal.ZERO);
            }
            oc.addAttempt(attempt);

        } else {
            attempt.setGrade(points);
            if(points!=null && !points.equals("")) {
	            attempt.setScore(new BigDecimal(points));
            } else {
	        		attempt.setScore(BigDecimal.ZERO);
            }
            // Overwrites the last attempt slot with the edited attempt. This assumes the
            // aggregation model's attempt belongs at that position.
            oc.setAttempt(oc.getAttemptCount() - 1, attempt);
        }
        // Only the attempt is written below. For an existing outcome, the modified date set
        // earlier is not persisted by this method.
        attempt.setOutcomeId(oc.getId());

        AttemptDbPersister attemptPersister = AttemptDbPersister.Default.getInstance();
        attemptPersister.persist(attempt);
    }

    @Override
    public void deleteOutcome(OutcomeDefinition ocd, CourseMembership cm, Id messageId, Id userId)
            throws PersistenceException {
        OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
        Outcome oc = null;

        try {
            // Deletes only the member's last attempt, if one is set. A member without an outcome,
            // or an unknown key, is silently ignored.
            ocd.setOutcomes(ocLoader.loadByOutcomeDefinitionId(ocd.getId()));
            oc = ocd.findOutcome(cm.getId());
            oc.setOutcomeDefinitionId(ocd.getId());
            oc.setCourseMembershipId(cm.getId());

            Id attemptId = oc.getLastAttemptId();
            if (attemptId != null && attemptId.isSet()) {
                AttemptDbPersister attemptPersister = AttemptDbPersister.Default.getInstance();
                attemptPersister.deleteById(attemptId);
            }

        } catch (NoSuchOutcomeException nsoe) {
        } catch (KeyNotFoundException knfe) {
        }
    }

	@Override
	public void deleteAllOutcomes(Id forumId) throws PersistenceException {

		// Deleting all outcomes is done by deleting the forum itself with all of its columns.
		deleteForum(forumId, true);
	}

	@Override
	public void deleteAllGradableItems(Id forumId) throws PersistenceException {

		// Deletes the forum's own column first, then each thread's column. A thread id that cannot
		// be loaded stops the loop with an exception.
		MessageManagerImpl messageMgrImpl = new MessageManagerImpl();
		deleteGradableItemByForumId(forumId);
		List<Message> threads  = messageMgrImpl.loadAllByForum(forumId);
			if (CollectionUtils.notEmpty(threads)){
				for (Message thread: threads)
					deleteGradableItemByThreadId(thread.getId());
		}
	}


	@Override
	public void deleteForum(Id forumId, boolean deleteAllGradableItems) throws PersistenceException {
		// The assertion only runs when assertions are enabled. Otherwise a null id reaches the
		// loaders.
		assert null != forumId;

		// True deletes the columns and their grades. False hands the columns to the grade center
		// so grades outlive the forum.
		if (deleteAllGradableItems)
			deleteAllGradableItems(forumId);
		else
			deleteGradableItemExternalReferencesByForumId(forumId);

		try {
			// A forum that is already gone is treated as deleted. Column cleanup above has run in
			// either case.
			ForumManagerExFactory.getInstance().deleteById(forumId);
		} catch (KeyNotFoundException knfe) {
		}
	}

	@Override
	public List<Message> loadMessagesByForumIdAndGradableItemDeletedStatus(Id forumId, boolean deleted) throws PersistenceException {

		try{
			// A KeyNotFoundException becomes null rather than an empty list, so callers must check
			// for null.
			return MessageDbLoader.Default.getInstance().loadByForumIdAndGradeColumnDeletedStatus(forumId, deleted);
		} 
		catch (KeyNotFoundException knfe) {
			return null;
		}
	}

	@Override
	public List<Forum> loadGradableForumsByGroupId(Id courseId, Id groupId) throws PersistenceException{
		try{
			// Returns null rather than an empty list when the loader reports no matching forums.
			return ForumDbLoader.Default.getInstance().loadGradableForumsByGroupId(courseId, groupId);
		} catch (KeyNotFoundException knfe) {
			return null;
		}
	}

	@Override
	public List<Forum> loadGradableThreadsByGroupId(Id courseId, Id groupId) throws PersistenceException {
		try{
			// Loads forums that contain gradable threads for the group. No matches give null.
			return ForumDbLoader.Default.getInstance().loadForumsWithGradableThreadsByGroupId(courseId, groupId);
		} catch (KeyNotFoundException knfe) {
			return null;
		}
	}

	@Override
	public boolean isForumGradable(Id forumId) throws PersistenceException {
		try {
			// A forum is gradable when a row loads for it with its graded-forum deleted status set
			// to false. A missing row means not gradable.
			return (null != ForumDbLoader.Default.getInstance().loadByForumIdAndGradedForumDeletedStatus(forumId, false));
		} catch (KeyNotFoundException knfe) {
			return false;
		}
	}
	
	@Override
	public boolean isThreadGradable(Id threadId){
		
		// A persistence failure while loading, such as an unknown thread, reads as not gradable
		// instead of throwing.
		try {
			return (null != this.loadGradableItemByThreadId(threadId));
		} catch (PersistenceException ex) { 
			return false;
		}
	}
	
	@Override
	public boolean isThreadGradable(Message thread){
				
		try {
			// Works from an already loaded message, so only the forum, conference and column
			// lookups can fail. Those failures also read as false.
			return (null != this.loadGradableItemForThread(thread));
		} catch (PersistenceException ex) { 
			return false;
		}
	}

	@Override
	public List<Forum> getGradableForums(Id courseId, Id[] forumIds) throws PersistenceException {
		try {
			// A KeyNotFoundException from the loader becomes null, so callers must handle a null
			// list.
			return ForumDbLoader.Default.getInstance().loadByForumIdsAndGradedForumDeletedStatus(courseId, forumIds, false);
		} catch (KeyNotFoundException knfe) {
			return null;
		}
	}
	
	@Override
	public boolean doesForumHaveGradableThreads(Id forumId) throws PersistenceException {
		try {
			// True if at least one non-deleted graded thread row loads for the forum.
			return(null != ForumDbLoader.Default.getInstance().loadByForumIdAndGradedThreadDeletedStatus(forumId, false));
		} catch (KeyNotFoundException knfe) {
			return false;
		}
	}

	@Override
	public List<Forum> getForumsWithGradableThreads(Id[] forumIds) throws PersistenceException {
		// Stays null when no forums come back or the loader throws KeyNotFoundException, so
		// callers get null rather than an empty list.
		List<Forum> forumsWithGradableThreads = null;
		// A forum may be returned once per gradable thread; keep each forum only once.
		try {
			List<Forum> forums = ForumDbLoader.Default.getInstance().loadByForumIdsAndGradedThreadDeletedStatus(forumIds, false);
			if (forums != null){
				if (!forums.isEmpty()){
					forumsWithGradableThreads = new ArrayList<Forum>();
					// Tracks ids already added so each forum appears once, in first-seen order.
					// With rows A, A, B the result is A, B.
					Set<Id> resultForumIds = new HashSet<Id>();
					for (Forum forum : forums){
						if (!resultForumIds.contains(forum.getId())){
							forumsWithGradableThreads.add(forum);
							resultForumIds.add(forum.getId());
						}
					}
				}
			}
		}
		catch (KeyNotFoundException e) {
			// empty result
		}
		return forumsWithGradableThreads;
	}

	@Override
	public List<Message> getGradableThreads(Id courseId, Id[] messageIds) throws PersistenceException {
		try {
			// Restricts the given message ids to threads whose grade column is not deleted. No
			// matches give null.
			return MessageDbLoader.Default.getInstance().loadByMessageIdsAndGradeColumnDeletedStatus(courseId, messageIds, false);
		} catch (KeyNotFoundException knfe) {
			return null;
		}
	}

}
