/*
 * Turns gradebook activity into notification-system items: scheduled due-date notifications for
 * grade columns, per-student grade-updated and grade-cleared items, and needs-reconciliation items
 * for columns with delegated grading. The GradeEventHandler callbacks decide from a column's
 * visibility, due date, linked content, forum and score provider whether to add, update, delete or
 * resend. They then call shared static helpers, which build SourceId keys with source type GB and
 * act through the DiscoveryManager from DiscoveryManagerFactory. The module side supplies the
 * registration data: the six events from loadEvents, cached by getCharacteristics, plus the bundle
 * name, source info and the URL lookups for sources and actions. Most handlers catch exceptions
 * and log them, and some also pass them to handleError, so notification work rarely breaks the
 * grade save that triggered it.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.GradebookUrlUtil;
import blackboard.persist.impl.UpdateDeferredBatchConnection;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.discussionboard.DiscussionGradeHelper;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NautilusEntitlement;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusAction.ActionKind;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * Acts both as the discoverable module registered for source type GB and as the handler the
 * gradebook calls when columns, attempts and grades change.
 */
public class NautilusGradeColumnModule extends BaseDiscoverableModule implements GradeEventHandler
{
	/**
	 * Message for the IllegalArgumentException thrown when an existing column is saved without its
	 * previous state; tests can compare against it.
	 */
	@VisibleForTesting
	protected static final String GRADABLE_ITEM_SAVED_NOT_ISNEWCOLUMN_ILLEGAL_ARGS = "Old grade column argument cannot be null when isNewColumn is false when calling gradeableItemSaved method.";
	/**
	 * Message for the IllegalArgumentException thrown when a new column is saved together with a
	 * previous state.
	 */
	@VisibleForTesting
	protected static final String GRADABLE_ITEM_SAVED_ISNEWCOLUMN_ILLEGAL_ARGS = "Old grade column argument must be null when isNewColumn is true when calling gradeableItemSaved method.";
	/**
	 * Source type of every SourceId this class builds. It is also the key for loading distributor
	 * and digest messages and for source-type-wide removals.
	 */
	public final static String NAUTILUS_SOURCE_TYPE = "GB";
	public final static String BUNDLE_NAME = "gradebook2";

	/**
	 * Event type of a column's scheduled due notification; getGradeColumnSourceId always uses it,
	 * so every lookup, update and delete of a column notification targets this event.
	 */
	public static final String COLUMN_DUE_EVENT = "DUE";
	public static final String COLUMN_OVERDUE_EVENT = "OVERDUE";
	/**
	 * Posted per student when an attempt is graded. GB_GRA_UPDATED is posted for manual grade
	 * details, GB_GRA_CLEARED when an attempt or grade is cleared, and GB_NEEDS_RECON for
	 * delegated-grading columns.
	 */
	public static final String ATTEMPT_GRADE_UPDATED_EVENT = "GB_ATT_UPDATED";
	public static final String MANUAL_GRADE_UPDATED_EVENT = "GB_GRA_UPDATED";
	public static final String GRADE_CLEARED_EVENT = "GB_GRA_CLEARED";
	public static final String NEEDS_RECONCILIATION_EVENT = "GB_NEEDS_RECON";

	/**
	 * Passed as the important flag whenever a user is removed from a column's due notification
	 * recipients.
	 */
	private static final Boolean IMPORTANT_IND_FOR_GB_EVENTS = Boolean.FALSE;
	public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.STUDENT_GRADEBOOK;
	/**
	 * Source description returned by getSourceInfo, tying source type GB to the student gradebook
	 * tool.
	 */
	private static final NautilusSource SOURCE_INFO = new NautilusSource(NAUTILUS_SOURCE_TYPE,
			"module.name", PARENT_TOOL);

	/**
	 * The action keys of these three actions are matched in handleNotificationAction to pick a
	 * target URL.
	 */
	private final static NautilusAction VIEW_MYGRADE_ACTION = new NautilusAction("VMA",
			"action.viewMyGrade", ActionKind.NAVIGATE);

	private final static NautilusAction GRADE_OVERDUE_COLUMN_ACTION = new NautilusAction("GOC",
			"action.gradeOverDueColumn", ActionKind.NAVIGATE);

	private final static NautilusAction NEEDS_RECONCILIATION_ACTION = new NautilusAction("VRA",
			"action.needsReconciliation", ActionKind.NAVIGATE);

	/**
	 * Lazily built cache of the module characteristics; getCharacteristics is synchronized, so
	 * loadEvents runs only once even with concurrent first calls.
	 */
	private static DiscoverableModuleCharacteristics CHARACTERISTICS = null;

	@Override
	public synchronized DiscoverableModuleCharacteristics getCharacteristics()
	{
		// The first call builds the event list; later calls return the same instance.
		if (CHARACTERISTICS == null)
			CHARACTERISTICS = new DiscoverableModuleCharacteristics(loadEvents());
		return CHARACTERISTICS;
	}

	@Override
	public BaseSourceId getBaseSourceId(SimpleNotificationItem notification)
	{
		return null;
	}

	@Override
	public String getSourceUrl(SourceId sourceId, Id courseId, Id userId)
	{
		// Reconciliation notifications open the reconciliation page of their column. Every other
		// GB event opens My Grades inside the default tab frameset.
		String eventType = sourceId.getEventType();

		if (NEEDS_RECONCILIATION_EVENT.equals(eventType))
		{
			return getNeedsReconciliationUrl(sourceId.getSourceIdString(), courseId);
		}

		return FramesetUtil.getDefaultTabUrl(GradebookUrlUtil.getMyGradesUrl(courseId));
	}

	@Override
	public String getResourceBundleForNautilusMessages()
	{
		return BUNDLE_NAME;
	}

	@Override
	public NautilusSource getSourceInfo()
	{
		return SOURCE_INFO;
	}

	@Override
	public void resendNewNotification(SimpleNotificationItem notification,
			NotificationActors senders, NotificationActors receivers)
	{}

	@Override
	public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem)
	{}

	@Override
	public String handleActorAction(SourceId sourceId, Id userId, String action)
	{
		throw new RuntimeException("NautilusGradeColumn.handleActorAction not implemented");
	}

	@Override
	public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType,
			String action)
	{
		// Example: action key VMA gives the My Grades URL with the "portal" argument, GOC gives
		// the Grade Center URL, VRA gives the reconciliation page, and any other key returns null.
		if (action.equals(VIEW_MYGRADE_ACTION.getActionKey()))
			return GradebookUrlUtil.getMyGradesUrl(eventInfo.getCourseId(), "portal");
		else if (action.equals(GRADE_OVERDUE_COLUMN_ACTION.getActionKey()))
			return NautilusUtils.getGradeCenterUrl(eventInfo.getCourseId(), false);
		else if (action.equals(NEEDS_RECONCILIATION_ACTION.getActionKey()))
			return getNeedsReconciliationUrl(eventInfo.getSourceId(), eventInfo.getCourseId());
		return null;
	}

	private String getNeedsReconciliationUrl(String sourceId, Id courseId)
	{
		// The source id string carries the column's pk1 in external form; it is turned back into
		// an Id of the GradableItem data type before the URL is built.
		String gradableItemIdStr = BaseSourceId.getPk1ExternalString(sourceId);
		Id gradableItemId = Id.toId(GradableItem.DATA_TYPE, gradableItemIdStr);
		return NautilusUtils.getNeedsReconciliationUrl(courseId, gradableItemId, false);
	}

	@Override
	public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId,
			DiscoverableModule.StartupType startupType, Set<String> existingNotifications)
	{
		// The result stays null when the course has no gradable items or when loading the columns
		// fails before the list is created.
		List<NotificationRegistrationInfo> notifications = null;

		if (Id.isValid(courseId))
		{
			try
			{
				List<GradableItem> gradableItemList = GradableItemDAO.get()
						.getGradableItemByCourse(courseId, true, true, true);

				if (gradableItemList != null && gradableItemList.size() > 0)
				{
					notifications = new ArrayList<NotificationRegistrationInfo>();

					UserDbLoader userLoader = UserDbLoader.Default.getInstance();
					// The user named "administrator" owns startup notifications; it is loaded
					// once, before the loop, instead of once per column.
					User ownerUser = userLoader.loadByUserName("administrator");
					Id ownerId = ownerUser.getId();

					for (GradableItem gradableItem : gradableItemList)
					{
						// if notification is already registered, don't add to
						// the startup list again
						if (!existingNotifications.contains(BaseSourceId
								.getIdAndDataType(gradableItem.getId())))
						{
							SchedulableItem schedulable = populateSchedulableItemForColumn(
									gradableItem, ownerId);
							// Senders depend on the column's due date, and receivers come from the
							// resend rules for this course and column.
							NotificationActors senders = getSendersForDueEvent(gradableItem
									.getDueDate());
							NotificationActors receivers = getReceiversForDueEventDuringResend(
									courseId, gradableItem.getId());
							NotificationRegistrationInfo dueNotification = new NotificationRegistrationInfo(
									schedulable, senders, receivers);
							notifications.add(dueNotification);
						}
					}
				}
			}
			catch (PersistenceException pe)
			{
				// A persistence failure is only logged. If it happens inside the loop, the items
				// built so far are still returned.
				NautilusToolbox
						.logError("Error in generateStartupNotifications for Grade Column.", pe);
			}
		}
		else
		{
			String msg = "Invalid course id passed in to generateStartupNotifications in NautilusGradeColumnodule";
			// An invalid course id is a caller error, so it is thrown here instead of being
			// logged.
			throw new IllegalArgumentException(msg);
		}

		return notifications;

	}

	@Override
	public CourseNavigationApplicationType getParentTool()
	{
		return PARENT_TOOL;
	}

	//
	// Grade Handler overrides
	//

	@Override
	public void gradeableItemSaved(GradableItem gradeItem, boolean isNewItem,
			GradableItem oldGradeItem)
	{
		// Order: check the arguments, then handle the column's own due notification (by forum, by
		// tool, or generically), then bring the per-student grade notifications in line. Argument
		// errors raised here are caught below and only logged.
		try
		{
			// sanitize arguments
			if (!isNewItem && oldGradeItem == null)
			{
				// For an existing column, the previous state is needed to compare old and new
				// visibility and due dates.
				throw new IllegalArgumentException(
						GRADABLE_ITEM_SAVED_NOT_ISNEWCOLUMN_ILLEGAL_ARGS);
			}

			if (isNewItem && oldGradeItem != null)
			{
				throw new IllegalArgumentException(
						GRADABLE_ITEM_SAVED_ISNEWCOLUMN_ILLEGAL_ARGS);
			}

			// Columns without a set id are skipped silently, with no due notification and no grade
			// sync.
			if (gradeItem != null && gradeItem.getId() != null && gradeItem.getId().getIsSet())
			{
				// check to see if grade column already has an existing due
				// event notification
				DiscoverableItem existingNotification = getNotification(getGradeColumnSourceId(gradeItem));

				// Is the column associated with a Blog or Journal?
				Forum forum = DiscussionGradeHelper.loadGradedForum(gradeItem);
				boolean visibleToStudentsOverride = true; // false when the
															// Blog/Journal
															// of the column
															// is not
															// available,
															// whatever the
															// visibility of
															// the column
				if (forum != null)
				{
					if (forum.getIsAvailable()) // if the forum is available
					{
						// add or update notification
						if (existingNotification == null)
						{
							// addGradeColumnNotification itself does nothing when the column is
							// hidden or has no due date, so an available forum does not force a
							// notification.
							addGradeColumnNotification(gradeItem);
						}
						else
						{
							// updateGradeColumnNotification returns early when the previous state
							// is null, so a new column that already has a notification is left
							// unchanged.
							updateGradeColumnNotification(oldGradeItem, gradeItem);
						}
					}
					else
					// else, if the forum is hidden
					{
						// if Blog or Journal is hidden, then remove the
						// notification, irrespective of the visibility of the
						// grade column
						visibleToStudentsOverride = false;

						// if there is an existing notification, than remove it
						if (existingNotification != null)
						{
							// Because visibleToStudentsOverride is now false, the grade
							// notifications of the column are also removed in the sync step below.
							deleteGradeColumnNotification(gradeItem);
						}
					}
				}
				else if (gradeItem.getCourseContentId() != null
						&& gradeItem.getCourseContentId().getIsSet()
						&& !ScoreProviderHelper.getInstance()
								.canHandleGradeColumnNotificationsGenerically(gradeItem))
				{
					// score providers that can't handle notifications
					// generically let the originating tool handle the events.

					updateGradeColumnByTool(oldGradeItem, gradeItem);
				}
				else
				{
					// all other grade columns, e.g. manual ones.

					boolean newVisible = gradeItem.isVisibleToStudents();
					// For a new column, oldVisible stays false and oldDueDate stays null, so the
					// delete branch below can never fire for it.
					Calendar newDueDate = gradeItem.getDueDate();
					boolean oldVisible = false;
					Calendar oldDueDate = null;

					if (!isNewItem)
					{
						oldVisible = oldGradeItem.isVisibleToStudents();
						oldDueDate = oldGradeItem.getDueDate();
					}

					// Example: an existing notification, with the old column visible and dated and
					// the new one hidden, is deleted. With the old column hidden and the new one
					// visible, it takes the update branch, which changes nothing because the old
					// state was hidden.
					if (existingNotification == null)
					{
						addGradeColumnNotification(gradeItem);
					}
					else if ((oldDueDate != null) && oldVisible
							&& ((newDueDate == null) || !newVisible))
					{
						// if due date changed to null, or becomes not visible
						// to student - remove the existing notification.
						deleteGradeColumnNotification(gradeItem);
					}
					else
					{
						updateGradeColumnNotification(oldGradeItem, gradeItem);
					}
				}

				// bring the grade notifications in line with changes of the
				// column's visibility and due date
				updateNotificationsBasedOnGradeItemChanges(oldGradeItem, gradeItem,
						visibleToStudentsOverride);
			}
		}
		catch (IllegalArgumentException e)
		{
			// Argument errors are logged with their own message, and the saved column is left
			// without notification changes.
			NautilusToolbox.logError(e.getMessage(), e);
		}
		catch (Exception e)
		{
			// Just log the error.
			StringBuilder message = new StringBuilder();
			message.append("Error adding/updating/deleting notification for a gradeable item saved event : [");
			message.append("gradeItem: ").append(gradeItem);
			message.append("; oldGradeItem: ").append(oldGradeItem);
			message.append("; courseId: ").append(gradeItem.getCourseId().toExternalString());
			message.append("; isNewItem: ").append(isNewItem);
			message.append("]");
			NautilusToolbox.logError(message.toString(), e);
		}
	}

	@Override
	public void gradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt,
			CourseMembership courseUser, GradeDetail grade, boolean autoGrade)
	{
		try
		{
			// check if the gradeableItem is valid and if its one where a grade
			// change event should be created.
			if (gradableItem != null && attempt != null && canCreateGradeChangeNotifications(gradableItem))
			{
				// This removal covers every GB notification owned by this user whose source pk1 is
				// the column id, not only attempt notifications.
				if (autoGrade)
				{
					// In case of autograde only the final grade is of
					// interest, so the earlier notifications of this user
					// are removed.
					removeBySourceIdAndOwner(gradableItem.getId(), courseUser.getUserId());
				}
				// the next step depends on whether the item is visible to
				// Students
				if (gradableItem.isVisibleToStudents())
				{
					// Hidden columns never post; visible columns post only for attempts that pass
					// the completion, posting and reconciliation checks.
					if (attemptIsOkToSendNotificationsFor(gradableItem, attempt))
					{
						// With false, the receivers are always the single student, even for group
						// attempts.
						NotificationActors receivers = getActors(attempt, courseUser, false);
						// The key has the attempt as parent and the grade detail as source.
						// REPLACE_RELATED lets the discovery manager replace related recipient
						// rows for this student.
						handleGradeChanged(gradableItem, attempt.getId(), grade.getId(),
								ATTEMPT_GRADE_UPDATED_EVENT, receivers,
								DiscoverableItem.defaultInstructorsNeuter,
								RecipientDeletionPolicy.REPLACE_RELATED, null);
					}
				}
				else
				{
					// the item is not visible so if its there we need to remove
					// it from the Recipients table
					handleReplaceRecipients(gradableItem, attempt.getId(), grade.getId(),
							ATTEMPT_GRADE_UPDATED_EVENT, courseUser,
							RecipientDeletionPolicy.REPLACE_RELATED);
				}

				// Additionally, check for the condition when the appropriate
				// action would be to simply remove the
				// Parent - this applies to manual columns.
				removeParentForManualColumns(gradableItem, courseUser.getUserId());
			}
		}
		catch (Exception e)
		{
			// Just log the error.
			StringBuilder message = new StringBuilder();
			message.append("Error creating Attempt Grade Updated notification : [");
			message.append("gradeItem: ").append(gradableItem);
			message.append("; attempt: ").append(attempt);
			message.append("; courseId: ").append(gradableItem.getCourseId().toExternalString());
			message.append("; courseUser: ").append(courseUser.getUserId().toExternalString());
			message.append("; grade: ").append(grade);
			message.append("; autoGrade: ").append(autoGrade);
			message.append("]");
			NautilusToolbox.logError(message.toString(), e);
		}
	}

	/**
	 * Example: on a delegated-grading column, a completed attempt that is ready to post still
	 * returns false until it has a reconciliation mode. On a normal column, a clear attempt that
	 * is ready to post returns true.
	 */
	private boolean attemptIsOkToSendNotificationsFor(GradableItem gradableItem, AttemptDetail attempt)
	{
		return (!gradableItem.isDelegatedGrading() || attempt.getReconciliationMode() != null)
				&& (AttemptStatus.COMPLETED.equals(attempt.getStatus()) || GradebookManagerFactory
						.getAttemptManagerWithoutSecurityCheck().isClearAttempt(attempt))
				&& attempt.isReadyToPost();
	}

	@Override
	public void groupGradeAttemptChanged(GroupAttempt groupAttempt)
	{
		// A null group attempt is ignored, and failures inside are logged with the group attempt
		// id.
		if (groupAttempt != null)
		{
			try
			{
				GradableItem gradeItem = GradableItemDAO.get().loadById(
						groupAttempt.getGradableItemId());
				if (gradeItem != null
						&& canCreateGradeChangeNotifications(gradeItem))
				{
					boolean visible = gradeItem.isVisibleToStudents();

					Id groupId = groupAttempt.getGroupId();
					// Each member's individual attempt gets its own notification, keyed by that
					// attempt and its grade.
					Collection<AttemptDetail> attempts = AttemptDAO.get()
							.loadAttemptsByGroupAttempt(groupAttempt.getId());

					for (AttemptDetail attempt : attempts)
					{
						//ignore attempt generated when feedback update
						if(BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus())){
							continue;
						}

						// Two loads per attempt, the grade detail and then its course membership,
						// resolve which user the attempt belongs to.
						GradeDetail gradeDetail = GradeDetailDAO.get().loadById(
								attempt.getGradeId());
						CourseMembership courseMember = CourseMembershipDbLoader.Default
								.getInstance().loadById(gradeDetail.getCourseUserId());

						if (visible)
						{
							//check first if it is okay to send notifications for this attempt of the group
							if (attemptIsOkToSendNotificationsFor(gradeItem, attempt))
							{
								// The receiver is the member scoped to the group, unlike the
								// single-user receiver used for individual attempts.
								handleGradeChanged(gradeItem, attempt.getId(),
										attempt.getGradeId(), ATTEMPT_GRADE_UPDATED_EVENT,
										NotificationActors.createGroupUser(
												courseMember.getUserId(), groupId, null),
										DiscoverableItem.defaultInstructorsNeuter,
										RecipientDeletionPolicy.REPLACE_RELATED, null);
							}
						}
						else
						{
							// the item is not visible so if its there we need to
							// remove
							// it from the Recipients table
							handleReplaceRecipients(gradeItem, attempt.getId(),
									attempt.getGradeId(), ATTEMPT_GRADE_UPDATED_EVENT,
									courseMember, RecipientDeletionPolicy.REPLACE_RELATED);
						}
					}

				}
			}
			catch (Exception e)
			{
				StringBuilder message = new StringBuilder();
				message.append("Error creating grade attempt changed notification : [");
				message.append("groupAttemptId: ").append(groupAttempt.getId().toExternalString());
				message.append("]");
				NautilusToolbox.logError(message.toString(), e);
			}
		}
	}

	@Override
	public void gradeDetailsChanged(GradableItem gradableItem, List<GradeDetail> grades)
	{
		// No try block here, so persistence or argument errors from the helpers reach the caller.
		// Hidden columns produce no notifications and no removals.
		if (gradableItem != null && gradableItem.isVisibleToStudents()
				&& canCreateGradeChangeNotifications(gradableItem))
		{
			// Senders are every course role holding the instructor notification entitlement, with
			// NEUTER status, built once for all grades in the list.
			CourseMembership.Role[] roles = RoleUtil.getAllCourseRolesWithEntitlements(Sets
					.newHashSet(NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlement()
							.getEntitlementUid())).toArray(new CourseMembership.Role[0]);
			NotificationActors sender = NotificationActors.createEntitlement(
					NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlement(),
					NotificationItemRecipient.Status.NEUTER, roles);
			for (GradeDetail grade : grades)
			{
				// Example: a column linked to content uses each grade detail id as parent, so each
				// student's item is separate. A manual column uses the column id as the shared
				// parent.
				Id parentId = Id.isValid(gradableItem.getCourseContentId()) ? grade.getId()
						: gradableItem.getId();
				// Policy NONE means existing recipients of related items are not replaced when the
				// item is added or reset.
				handleGradeChanged(gradableItem, parentId, grade.getId(),
						MANUAL_GRADE_UPDATED_EVENT,
						NotificationActors.createUser(grade.getCourseMembership().getUserId(),
								null), sender, RecipientDeletionPolicy.NONE, null);
			}
			// optimize the individual delete operations into a batch
			// delete when possible
			UpdateDeferredBatchConnection.tryBatchSQL(
					sql -> sql.trim().startsWith("DELETE FROM eud_item_recipient"), () -> {
						// Runs after all grade items have been posted. Each student is then
						// dropped from the column's due notification, and the per-user recipient
						// deletes can be batched.
						for (GradeDetail grade : grades)
							removeParentForManualColumns(gradableItem, grade
									.getCourseMembership().getUserId());
					});
		}
	}

	@Override
	public void gradeDetailChanged(GradableItem gradableItem, GradeDetail grade,
			CourseMembership courseUser)
	{
		// Hidden columns and a null grade end the method at once; it neither posts nor removes
		// anything for them.
		if (gradableItem != null && grade != null && gradableItem.isVisibleToStudents())
		{
			try
			{
				if (canCreateGradeChangeNotifications(gradableItem))
				{
					// For columns linked to content the grade detail is the
					// parent of the notification, otherwise the column.
					Id parentId = gradableItem.getId();
					if (gradableItem.getCourseContentId() != null
							&& gradableItem.getCourseContentId().getIsSet())
					{
						parentId = grade.getId();
					}

					// Unlike attempt grades, manual grades are not checked for completion or
					// posting state before they are sent.
					handleGradeChanged(gradableItem, parentId, grade.getId(),
							MANUAL_GRADE_UPDATED_EVENT,
							NotificationActors.createUser(courseUser.getUserId(), null),
							DiscoverableItem.defaultInstructorsNeuter,
							RecipientDeletionPolicy.NONE, null);

					// Additionally, check for the condition when the
					// appropriate action would be to simply remove the
					// Parent - this applies to manual columns.
					removeParentForManualColumns(gradableItem, courseUser.getUserId());
				}
			}
			catch (Exception e)
			{
				StringBuilder message = new StringBuilder();
				message.append("Error creating grade detail changed notification : [");
				message.append("gradableItem: ").append(gradableItem);
				message.append("; courseId: ").append(gradableItem.getCourseId().toExternalString());
				message.append("; grade: ").append(grade.getId().toExternalString());
				message.append("; courseUser: ").append(courseUser.getUserId().toExternalString());
				message.append("]");
				NautilusToolbox.logError(message.toString(), e);
			}
		}
	}

	@Override
	public void createOrUpdateNeedsReconciliationNotification(final GradableItem gradableItem)
	{
		// Only delegated-grading columns get a reconciliation notification; other columns are
		// ignored.
		if (gradableItem != null && gradableItem.isDelegatedGrading())
		{
			final Id sourcePk1 = gradableItem.getId();
			// Parent and source are both the column id. deleteNeedsReconciliationNotification
			// builds the same key, so both target one notification per column.
			final SourceId sourceId = new SourceId(sourcePk1, sourcePk1, NAUTILUS_SOURCE_TYPE,
					NEEDS_RECONCILIATION_EVENT);
			final Id courseId = gradableItem.getCourseId();

			final AvailableItem availableItem = new AvailableItem(sourceId);
			availableItem.setTitle(gradableItem.getTitle());
			// No originator is set and senders are anonymous. The receivers are every reconciler
			// of the course.
			availableItem.setOriginatorUserId(null);
			availableItem.setCourseId(courseId);

			final NotificationActors senders = NotificationActors.createAnonymous();
			final NotificationActors receivers = NotificationActors
					.createUsers(new ReconcilerHelper(courseId)
							.getReconcilerUserIdsWithinCourse());

			final DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			// With policy NONE, an existing notification keeps its other recipients while these
			// are added.
			discoveryManager.addAvailableNotification(availableItem, senders, receivers,
					RecipientDeletionPolicy.NONE);
		}
	}

	@Override
	public void deleteNeedsReconciliationNotification(final GradableItem gradableItem)
	{
		if (gradableItem != null && gradableItem.isDelegatedGrading())
		{
			final Id sourcePk1 = gradableItem.getId();
			final SourceId sourceId = new SourceId(sourcePk1, sourcePk1, NAUTILUS_SOURCE_TYPE,
					NEEDS_RECONCILIATION_EVENT);
			// Removal uses the same column-based key as the creation method.
			deleteNotification(sourceId);
		}
	}

	@Override
	public void attemptCleared(GradableItem gradableItem, Id attemptId, CourseMembership courseUser,
			boolean hasAttemptsRemaining)
	{
		try
		{
			// Columns rejected by canCreateGradeChangeNotifications, such as non-assignment survey
			// columns, are left untouched.
			if (canCreateGradeChangeNotifications(gradableItem))
			{
				// The cleared-grade item goes to this one student, who is also used as its owner
				// in processClearAttempt.
				NotificationActors receivers = NotificationActors.createUser(
						courseUser.getUserId(), null);
				processClearAttempt(gradableItem, attemptId, receivers, courseUser,
						hasAttemptsRemaining);
			}
		}
		catch (Exception e)
		{
			// Just log the error.
			StringBuilder message = new StringBuilder();
			message.append("Error processing Notification for clearing Individual Grades : [");
			message.append("gradableItem: ").append(gradableItem);
			message.append("; courseId: ").append(gradableItem.getCourseId().toExternalString());
			message.append("; attemptId: ").append(attemptId);
			message.append("; courseUser: ").append(courseUser.getUserId().toExternalString());
			message.append("; hasAttemptsRemaining: ").append(hasAttemptsRemaining);
			message.append("]");
			NautilusToolbox.logError(message.toString(), e);
		}
	}

	@Override
	public void groupAttemptCleared(GradableItem gradeItem, GroupAttempt groupAttempt,
			Collection<AttemptDetail> individualAttempts)
	{
		// A null or empty attempt collection does nothing at all.
		if (gradeItem != null && groupAttempt != null && individualAttempts != null
				&& individualAttempts.size() > 0)
		{
			try
			{
				if (canCreateGradeChangeNotifications(gradeItem))
				{
					//
					// Delete and resend notifications for the individual
					// attempts within the group attempt
					//

					Id groupId = groupAttempt.getGroupId();

					for (AttemptDetail attempt : individualAttempts)
					{
						GradeDetail gradeDetail = GradeDetailDAO.get().loadById(
								attempt.getGradeId());
						CourseMembership courseMember = CourseMembershipDbLoader.Default
								.getInstance().loadById(gradeDetail.getCourseUserId());

						boolean hasAttemptsRemaining;
						try
						{
							// Remaining attempts are looked up per member grade. If the lookup
							// fails, the member counts as having none, so the notification can be
							// resent to them.
							List<AttemptDetail> attemptsRemaining = AttemptDAO
									.get().getAttemptsOrderedByDate(gradeDetail.getId());
							hasAttemptsRemaining = (attemptsRemaining != null && attemptsRemaining
									.size() > 0);
						}
						catch (PersistenceRuntimeException pre)
						{
							hasAttemptsRemaining = false;
						}

						// Each member receives the cleared item through a group-scoped receiver,
						// and their own attempt id is the parent key.
						NotificationActors receivers = NotificationActors.createGroupUser(
								courseMember.getUserId(), groupId, null);
						processClearAttempt(gradeItem, attempt.getId(), receivers, courseMember,
								hasAttemptsRemaining);
					}
				}
			}
			catch (Exception e)
			{
				// Just log the error.
				StringBuilder message = new StringBuilder();
				message.append("Error processing Notification for clearing Group Grades and Attempts : [");
				message.append("gradableItem: ").append(gradeItem);
				message.append("; courseId: ").append(gradeItem.getCourseId().toExternalString());
				message.append("; groupAttempt: ").append(groupAttempt);
				message.append("; individualAttempts: (");
				for (AttemptDetail detail : individualAttempts)
				{
					message.append(detail.getId().toExternalString()).append(" : ");
				}
				message.append(")");
				message.append("]");
				NautilusToolbox.logError(message.toString(), e);
			}
		}
	}

	@Override
	public void gradeAttemptCleared(GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId,
			CourseMembership courseUser)
	{
		if (gradableItem != null && Id.isValid(attemptDetailId) && courseUser != null)
		{
			try
			{
				if (canCreateGradeChangeNotifications(gradableItem))
				{
					// remove the notifications of this particular attempt
					// and resend them
					AttemptDetail attempt = AttemptDAO.get().loadById(attemptDetailId);
					// false yields a single-user actor, which is passed as the senders of the
					// resent notification, not as receivers.
					NotificationActors senders = getActors(attempt, courseUser, false);
					processClearAttemptGrade(gradableItem, attemptDetailId, gradeDetailId,
							attempt.getGroupAttemptId(), senders, courseUser);
				}
			}
			catch (Exception e)
			{
				// Just log the error.
				StringBuilder message = new StringBuilder();
				message.append("Error processing Notification for clearing Individual Grades: [");
				message.append("gradableItem: ").append(gradableItem);
				message.append("; courseId: ").append(gradableItem.getCourseId().toExternalString());
				message.append("; gradeDetailId: ").append(gradeDetailId);
				message.append("; courseUser: ").append(courseUser.getUserId().toExternalString());
				message.append("]");
				NautilusToolbox.logError(message.toString(), e);
				NautilusToolbox.logError(
						"Error processing Notification for clearing Individual Grades for Grade Center Column: "
								+ gradableItem.getTitle() + ", course id:  "
								+ gradableItem.getCourseId().toExternalString() + ", user id:  "
								+ courseUser.getUserId().toExternalString(), e);
				// After both log lines, the error also goes to handleError with the update message
				// key.
				handleError(e, "nautilus.update.notification.generic.error");
			}
		}
		else
		{
			// Each part of the message is null-safe, because any of the checked arguments may be
			// the missing one.
			String courseId = null == gradableItem ? null : gradableItem.getCourseId()
					.toExternalString();
			String title = null == gradableItem ? null : gradableItem.getTitle();
			String userId = null == courseUser ? null : courseUser.getUserId().toExternalString();
			NautilusToolbox.logError(
					"Invalid parameter for clearing Individual Grades for Grade Center Column: "
							+ title + ", course id:  " + courseId + ", user id:  " + userId, null);
		}
	}

	// end grade handler overrides

	//
	// Attempt handler overrides for supporting grade solutions that don't have
	// a similar entry into the gradeableItemSaved api
	//
	@Override
	public void gradeColumnRemoved(GradableItem gradeItem)
	{
		// The gate inside deleteGradeColumnNotification decides whether anything is removed.
		deleteGradeColumnNotification(gradeItem);
	}

	@Override
	public void newAttemptSaved(AttemptDetail attempt)
	{
		if (null != attempt)
		{
			GradableItem gi = attempt.getGradebookItem();
			if (null != gi)
			{
				// Only columns with a due date, whose score provider handles attempts generically,
				// are handled. The attempt's owner is then removed from the column's due
				// notification.
				if (null != gi.getDueDate()
						&& ScoreProviderHelper.getInstance().canHandleAttemptsGenerically(gi))
				{
					Id ownerId = AttemptDAO.get().getUserIdFromAttemptId(attempt.getId());
					removeParentForGradableColumnsGenerically(gi, ownerId);
				}
			}
		}
	}

	@Override
	public void newGroupAttemptSaved(GroupAttempt attempt)
	{

	}

	//
	// Helper functions for grade attempt/grade detail changed (includes all
	// forms of grade attempts, individual, group, manual, cleared, etc.)
	//

	public static void removeGradeClearedNotification(Id gradableItemId, Id ownerId)
	{
		// Both ids must be valid pk ids. The removal covers every GB item with this source pk1
		// owned by this user, whatever its event type.
		if (Id.isValidPkId(gradableItemId) && Id.isValidPkId(ownerId))
		{
			removeBySourceIdAndOwner(gradableItemId, ownerId);
		}
	}

	/**
	 * Example: a column whose score provider handle is non-empty and not ASSIGNMENT, and whose
	 * gradebook type title is "Survey.name", gets false. Assignment columns and columns with an
	 * empty handle keep the helper's answer.
	 */
	private static boolean canCreateGradeChangeNotifications(GradableItem gradableItem)
	{
		boolean canCreate = ScoreProviderHelper.getInstance().canCreateGradeChangeNotifications(
				gradableItem);
		if (canCreate)
		{
			String scoreProviderHandle = gradableItem.getScoreProviderHandle();
			if (StringUtil.notEmpty(scoreProviderHandle))
			{
				if (!scoreProviderHandle.equals(ScoreProviderStrings.ASSIGNMENT))
				{
					// no grade changed notifications for Survey columns
					String gradeType = getGradeBookType(gradableItem);
					if (gradeType.equals("Survey.name"))
					{
						canCreate = false;
					}
				}
			}
		}
		return canCreate;
	}

	/**
	 * Changes only what is already scheduled. A column that is hidden or undated, before or after
	 * the save, is left alone; those cases are handled by adding or deleting elsewhere.
	 */
	private static void updateGradeColumnNotification(GradableItem oldGradeItem,
			GradableItem newGradeItem)
	{
		try
		{
			if (oldGradeItem == null || newGradeItem == null)
			{
				// this shouldn't happen but shouldn't hurt either.
				return;
			}

			// if either the old item or new item is not visible to students
			// or has no due date, then the notification isn't updated.
			if ((!oldGradeItem.isVisibleToStudents()) || (oldGradeItem.getDueDate() == null)
					|| (!newGradeItem.isVisibleToStudents()) || newGradeItem.getDueDate() == null)
			{
				return;
			}

			SchedulableItem schedulable = populateSchedulableItemForColumn(newGradeItem, null);

			if (schedulable == null)
			{
				// this shouldn't happen but shouldn't hurt either.
				return;
			}

			// A missing notification is re-added only if the due date really changed and the
			// grading period has no end or ends in the future. Example: a due date moved a week
			// later within a closed grading period stays false.
			boolean addNotificationIfNotFound = false; // default value
			Calendar oldDueDate = oldGradeItem.getDueDate();
			Calendar newDueDate = newGradeItem.getDueDate();
			Calendar endDate = schedulable.getEndDate();
			if (newDueDate != null && oldDueDate != null && !oldDueDate.equals(newDueDate))
			{
				if (endDate == null || endDate.after(Calendar.getInstance()))
				{
					// if end date is set, then make sure end date is in the
					// future.
					addNotificationIfNotFound = true;
				}
			}
			DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			// Learners stay the receivers, and the senders are recomputed from the new due date.
			discoveryManager.updateScheduledNotification(schedulable,
					getSendersForDueEvent(newGradeItem.getDueDate()),
					DiscoverableItem.defaultLearners, RecipientDeletionPolicy.NONE,
					addNotificationIfNotFound, false);
		}
		catch (Exception e)
		{
			NautilusToolbox.logError(
					"Error updating Grade Column notification for course id:  "
							+ newGradeItem.getCourseId().toExternalString() + ", and column: "
							+ newGradeItem.getTitle() + ", Exception: " + e.getMessage(), e);
			handleError(e, "nautilus.update.notification.generic.error");
		}
	}

	/**
	 * An instance method, because the repost path calls gradeAttemptChanged.
	 */
	private void updateNotificationsBasedOnGradeItemChanges(GradableItem oldGradeItem,
			GradableItem newGradeItem, boolean visibleToStudentsOverride)
	{
		try
		{
			// Grade notifications are deleted when the visibility is
			// overridden, when the column stops being visible to students or
			// when its due date is removed.
			if (!visibleToStudentsOverride
					|| ((oldGradeItem != null) && (oldGradeItem.isVisibleToStudents()) && (!newGradeItem
							.isVisibleToStudents()))
					|| ((oldGradeItem != null) && (oldGradeItem.getDueDate() != null) && (newGradeItem
							.getDueDate() == null)))
			{
				// delete the grade notifications if they exist
				List<GradeDetail> gradesList = GradeDetailDAO.get().getGradeDetails(
						oldGradeItem.getId());
				if (gradesList != null && gradesList.size() > 0)
				{

					// Only grade details with a set id are collected. Their ids are the source pk1
					// values of the per-student GB items that get removed.
					Set<Id> sourcePk1Set = new HashSet<Id>();
					for (GradeDetail gradeDetail : gradesList)
					{
						if (gradeDetail != null && gradeDetail.getId() != null
								&& gradeDetail.getId().getIsSet())
						{
							sourcePk1Set.add(gradeDetail.getId());
						}
					}

					if (sourcePk1Set.size() > 0)
					{
						DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
						discoveryManager.removeBySourceAndSourceType(sourcePk1Set,
								NAUTILUS_SOURCE_TYPE);
					}
				}
			}
			// if older item was not visible to students, and newer item is now
			// visible to students, again with a due date
			else if (((oldGradeItem == null) || (!oldGradeItem.isVisibleToStudents()) || (oldGradeItem
					.getDueDate() == null))
					&& (newGradeItem.isVisibleToStudents())
					&& (newGradeItem.getDueDate() != null))
			{
				// repost the grades of the column so that their
				// notifications exist again.

				Id gradeId = newGradeItem.getId();
				GradeDetailDAO gradeDetailDAO = GradeDetailDAO.get();
				List<GradeDetail> grades = gradeDetailDAO.getGradeDetails(gradeId);
				for (GradeDetail grade : grades)
				{
					// A grade with an attempt is reposted through gradeAttemptChanged without
					// auto-grade removal. A grade without one only drops the student from the due
					// notification, and only when both a manual grade and a manual score exist.
					AttemptDetail attempt = AttemptDAO.get().getLastAttemptByGradeId(
							grade.getId());
					CourseMembership courseUser = CourseMembershipDbLoader.Default.getInstance()
							.loadById(grade.getCourseUserId());

					// if attempt is not null then re-post the grade changed
					// again
					// if not "just" notify players for removing the parent
					// associated with the grade

					if (null != attempt)
					{
						gradeAttemptChanged(newGradeItem, attempt, courseUser, grade, false);
					}
					else
					{
						if (null != grade.getManualGrade()
								&& null != grade.getManualScoreBigDecimal())
						{
							removeParentForManualColumns(newGradeItem, courseUser.getUserId());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// key not found errors are not logged
			if (!(e instanceof PersistenceRuntimeException)
					|| !(((PersistenceRuntimeException) e).getIsKeyNotFoundException()))
			{
				NautilusToolbox.logError(
						"Error updating Grade Column Visible to Student flag for course id:  "
								+ newGradeItem.getCourseId().toExternalString()
								+ ", and column: " + newGradeItem.getTitle() + ", Exception: "
								+ e.getMessage(), e);
				handleError(e, "nautilus.update.notification.generic.error");
			}
		}
	}

	private static SourceId getGradeColumnSourceId(GradableItem gradableItem)
	{
		Id sourceId = gradableItem.getId();

		// Parent null, source the column id, event DUE. The column is carried on the key as well.
		return new SourceId(null, sourceId, NAUTILUS_SOURCE_TYPE, COLUMN_DUE_EVENT, gradableItem);
	}

	/**
	 * Start and end dates come from the column's grading period when it has a valid one; otherwise
	 * both stay null. A missing owner falls back to getOwnerId.
	 */
	private static SchedulableItem populateSchedulableItemForColumn(GradableItem gradeItem,
			Id ownerId)
	{
		Id courseId = gradeItem.getCourseId();
		Calendar dueDate = gradeItem.getDueDate();
		String title = gradeItem.getTitle();
		Calendar startDate = null;
		Calendar endDate = null;

		if (Id.isValid(gradeItem.getGradingPeriodId()))
		{
			GradingPeriod gradingPeriod = getGradingPeriod(gradeItem.getGradingPeriodId());
			if (gradingPeriod != null)
			{
				startDate = gradingPeriod.getStartDate();
				endDate = gradingPeriod.getEndDate();
			}
		}

		if (!Id.isValid(ownerId))
			ownerId = getOwnerId();

		SourceId sourceId = getGradeColumnSourceId(gradeItem);
		// The last argument compares the event type with DUE. getGradeColumnSourceId always uses
		// DUE, so it is always true here.
		return new SchedulableItem(courseId, title, sourceId, ownerId,
				gradeItem.getCourseContentId(), startDate, dueDate, endDate, sourceId.getEventType()
						.equals(COLUMN_DUE_EVENT));
	}

	private static void addGradeColumnNotification(GradableItem gradeItem)
	{
		// Unsaved, hidden or undated columns are skipped, so every scheduled column notification
		// has a due date.
		if (gradeItem == null || (gradeItem.getId() == null) || !gradeItem.getId().getIsSet()
				|| (!gradeItem.isVisibleToStudents()) || gradeItem.getDueDate() == null)
		{
			// nothing to add when the column is not visible to students or no
			// due date set
			return;
		}

		try
		{
			SchedulableItem schedulable = populateSchedulableItemForColumn(gradeItem, null);

			DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			// Senders follow the due date, learners receive, and policy NONE leaves other
			// recipients in place.
			discoveryManager.addScheduledNotification(schedulable,
					getSendersForDueEvent(gradeItem.getDueDate()),
					DiscoverableItem.defaultLearners, RecipientDeletionPolicy.NONE);
		}
		catch (Exception e)
		{
			NautilusToolbox.logError(
					"Error creating Grade Column notification for course id:  "
							+ gradeItem.getCourseId().toExternalString()
							+ ", and Grade Center Column: " + gradeItem.getTitle()
							+ ", Exception: " + e.getMessage(), e);
			handleError(e, "nautilus.add.notification.generic.error");
		}
	}

	/**
	 * A persistence failure yields null, so the schedulable item is built without grading-period
	 * dates.
	 */
	private static GradingPeriod getGradingPeriod(Id gradingPeriodId)
	{
		try
		{
			GradingPeriodDAO gradingPeriodDAO = new GradingPeriodDAO();
			return gradingPeriodDAO.loadById(gradingPeriodId);
		}
		catch (PersistenceException pe)
		{
			return null;
		}
	}

	/**
	 * Content-linked columns whose provider cannot handle notifications generically are updated
	 * here, through the source tool. Nothing happens unless the title or due date changed; both
	 * comparisons are null-safe.
	 */
	private static void updateGradeColumnByTool(GradableItem oldGradeItem, GradableItem newGradeItem)
	{
		if (oldGradeItem == null || newGradeItem == null)
		{
			// shouldn't happen but provide a safety net.
			return;
		}

		final Calendar oldDueDate = oldGradeItem.getDueDate();
		final Calendar newDueDate = newGradeItem.getDueDate();

		if (!StringUtil.isEqual(oldGradeItem.getTitle(), newGradeItem.getTitle())
				|| !ObjectUtils.equals(oldDueDate, newDueDate))
		{
			SimpleNotificationItem newItem = new SimpleNotificationItem();
			SimpleNotificationItem oldItem = new SimpleNotificationItem();

			try
			{
				Id gradableItemId = newGradeItem.getId();

				// The old item carries only the previous title, due date and column id. The new
				// item adds course, owner, content, and the content's start, end and group flag.
				oldItem.setDueDate(oldDueDate);
				oldItem.setTitle(oldGradeItem.getTitle());
				oldItem.setGradableItemId(gradableItemId);

				newItem.setDueDate(newDueDate);
				newItem.setTitle(newGradeItem.getTitle());
				newItem.setContentId(oldGradeItem.getCourseContentId());
				newItem.setGradableItemId(gradableItemId);
				newItem.setCourseId(newGradeItem.getCourseId());
				newItem.setOwnId(getOwnerId());

				// The content is loaded by the old column's content id, and its dates set the
				// window of the new item.
				Content content = ContentDbLoader.Default.getInstance().loadById(
						oldGradeItem.getCourseContentId());
				newItem.setStartDate(content.getStartDate());
				newItem.setEndDate(content.getEndDate());
				newItem.setIsGroupContent(content.getIsGroupContent());
				DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
				discoveryManager.updateNotificationBySourceTool(oldItem, newItem, newGradeItem);
			}
			catch (Exception e)
			{
				NautilusToolbox.logError(
						"Error Updating Grade Column attribute for course id:  "
								+ oldGradeItem.getCourseId().toExternalString()
								+ ", and Grade Center Column: " + oldGradeItem.getTitle()
								+ ". Exception: " + e.getMessage(), e);
				handleError(e, "nautilus.update.notification.generic.error");
			}
		}
	}

	private static void deleteGradeColumnNotification(GradableItem gradeItem)
	{
		try
		{
			// not limited to columns that can be handled generically
			if (gradeItem != null && canCreateGradeChangeNotifications(gradeItem))
			{
				// remove by the column's source id with the DUE event
				SourceId sourceId = getGradeColumnSourceId(gradeItem);

				deleteNotification(sourceId);
			}
		}
		catch (Exception e)
		{
			StringBuilder message = new StringBuilder();
			message.append(
					"Error in deleting Grade Column notification for column : [").append(
					"gradableItem: ").append(gradeItem);
			message.append("; courseId: ").append(gradeItem.getCourseId().toExternalString());
			message.append("]");
			NautilusToolbox.logError(message.toString(), e);

		}
	}

	private static void deleteNotification(SourceId sourceId)
	{
		if (sourceId != null)
		{
			DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			try
			{
				// Removal failures are logged and not rethrown, so callers continue.
				discoveryManager.removeItem(sourceId, true);
			}
			catch (Exception e)
			{
				StringBuilder message = new StringBuilder();
				message.append("Error in deleting Grade Column notification for column : [")
						.append("sourceId: ").append(sourceId);
				message.append("]");
				NautilusToolbox.logError(message.toString(), e);

			}
		}
	}

	@VisibleForTesting
	static DiscoverableItem getNotification(SourceId sourceId)
	{
		// Returns null when the key is null or the lookup fails. gradeableItemSaved treats that as
		// no existing notification.
		SchedulableItem notification = null;
		if (sourceId != null)
		{
			DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			try
			{
				return discoveryManager.getNotification(sourceId);
			}
			catch (Exception e)
			{
				StringBuilder message = new StringBuilder();
				message.append("Error in getting Grade Column notification for column : [")
						.append("sourceId: ").append(sourceId);
				message.append("]");
				NautilusToolbox.logError(message.toString(), e);

			}
		}

		return notification;
	}

	private static void removeParentForGradableColumnsGenerically(GradableItem gradableItem,
			Id userId)
	{
		// Unlike removeParentForManualColumns, this does not check visibility; a due date is
		// enough to act.
		if (null != gradableItem.getDueDate())
		{
			SourceId sourceId = getGradeColumnSourceId(gradableItem);
			DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			discoveryManager.removeRecipientsBySourceIdAndUserId(sourceId, userId,
					IMPORTANT_IND_FOR_GB_EVENTS);
		}
	}

	/**
	 * Called after a grade or attempt is posted, so that student stops being a recipient of the
	 * column's due notification.
	 */
	private static void removeParentForManualColumns(GradableItem gradableItem, Id userId)
	{
		// The item can be handled generically when courseContent is not set
		// or, if set, the scoreProvider can still handle it generically.
		boolean canHandleGenerically = gradableItem.getCourseContentId() == null
				|| !gradableItem.getCourseContentId().getIsSet()
				|| ScoreProviderHelper.getInstance().canHandleGradeColumnNotificationsGenerically(
						gradableItem);
		if (canHandleGenerically)
		{
			// Only a column visible to students with a due date can have a
			// parent notification to remove the user from.
			if (gradableItem.isVisibleToStudents() && gradableItem.getDueDate() != null)
			{
				SourceId sourceId = getGradeColumnSourceId(gradableItem);
				DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
				discoveryManager.removeRecipientsBySourceIdAndUserId(sourceId, userId,
						IMPORTANT_IND_FOR_GB_EVENTS);
			}
		}
	}

	/**
	 * Every call in this class passes false, so the result is always a single-user actor.
	 */
	private static NotificationActors getActors(AttemptDetail attempt, CourseMembership courseUser,
			boolean forAllMemberOfGroup)
	{
		if (Id.isValid(attempt.getGroupAttemptId()) && forAllMemberOfGroup)
		{
			GroupAttempt groupAttempt = attempt.getGroupAttempt();
			Id groupId = groupAttempt.getGroupId();

			return NotificationActors.createGroupUser(courseUser.getUserId(), groupId, null);
		}
		else
		{
			return NotificationActors.createUser(courseUser.getUserId(), null);
		}
	}

	private static void handleReplaceRecipients(GradableItem gradableItem, Id parentPk1, Id sourcePk1,
			String eventType, CourseMembership courseUser, RecipientDeletionPolicy replacementPolicy)
			throws PersistenceException
	{
		// This is the same attempt/grade key that handleGradeChanged uses, so it targets the item
		// a visible column would have posted.
		SourceId sourceId = new SourceId(parentPk1, sourcePk1, NAUTILUS_SOURCE_TYPE, eventType);
		Set<Id> receiverUserIds = new HashSet<Id>();
		receiverUserIds.add(courseUser.getUserId());
		// Senders are the course users in the default instructor roles. The receiver is only this
		// student.
		Set<Id> senderUserIds = CourseEnrollmentManagerFactory.getInstance()
				.loadUserIdsByCourseIdAndRolesList(gradableItem.getCourseId(),
						DiscoverableItem.defaultInstructors.getCourseRoles());
		DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
		discoveryManager.deleteOverridenRecipients(sourceId, senderUserIds, receiverUserIds,
				replacementPolicy);
	}

	private static void handleGradeChanged(GradableItem gradableItem, Id parentPk1, Id sourcePk1,
			String eventType, NotificationActors receivers, NotificationActors senders,
			RecipientDeletionPolicy replacementPolicy, Id ownerId)
	{
		// Callers reach this only after their own checks; any failure of these conditions throws
		// and is caught by the calling handler.
		if (gradableItem == null || !gradableItem.isVisibleToStudents() || !Id.isValid(parentPk1)
				|| !Id.isValid(sourcePk1) || !StringUtil.notEmpty(eventType)
				|| replacementPolicy == null)
		{
			String msg = "Invalid paremeters passed in to handleGradeChanged in NautilusGradeColumnModule.";
			throw new IllegalArgumentException(msg);
		}
		// A null owner falls back to getOwnerId, and null receivers fall back to the default
		// learners.
		if (ownerId == null)
			ownerId = getOwnerId();
		if (receivers == null)
			receivers = DiscoverableItem.defaultLearners;
		SourceId sourceId = new SourceId(parentPk1, sourcePk1, NAUTILUS_SOURCE_TYPE, eventType);
		// The content is read from the column each time it is asked for, not copied into the item.
		AvailableItem item = new AvailableItem(sourceId)
		{

			@Override
			public Content getContent()
			{
				return gradableItem.getCourseContent();
			}

		};
		item.setCourseId(gradableItem.getCourseId());
		item.setTitle(gradableItem.getTitle());
		item.setOriginatorUserId(ownerId);
		item.setContentId(gradableItem.getCourseContentId());

		// Adds the item or resets the recipients' status if it already exists, applying the given
		// replacement policy.
		DiscoveryManagerFactory.getInstance().addOrResetRecipientStatus(item, senders, receivers,
				replacementPolicy);
	}

	private static String getSourceTypeOfExternalParent(GradableItem item)
	{
		String sourceTypeOfParent = null;

		// don't fail on exception here, only log a warning.
		if (item != null && StringUtil.notEmpty(item.getScoreProviderHandle()))
		{
			try
			{
				final DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
				final String gradebookType = getGradeBookType(item);
				sourceTypeOfParent = discoveryManager
						.getSourceTypeByOutcomeDefinitionCategory(gradebookType);
			}
			catch (Exception e)
			{
				LogServiceFactory.getInstance()
						.logWarning(
								"Error getting Source Type for course id:  "
										+ item.getCourseId().toExternalString()
										+ ", and Grade Center Column: " + item.getTitle()
										+ ". Exception: " + e.getMessage());
			}
		}

		return sourceTypeOfParent;
	}

	private static String getGradeBookType(GradableItem item)
	{
		// Columns without a gradebook type give "", so comparing against the type title never
		// meets null.
		return Optional.ofNullable(item.getGradebookType()).map(GradebookType::getTitle).orElse("");
	}

	private static void processClearAttempt(GradableItem gradableItem, Id attemptId,
			NotificationActors receivers, CourseMembership courseMember,
			boolean hasAttemptsRemaining) throws PersistenceException
	{
		// Requires a set attempt id; otherwise nothing is removed or sent.
		if (gradableItem != null && attemptId != null && attemptId.getIsSet())
		{
			final DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			final String sourceTypeOfParent = getSourceTypeOfExternalParent(gradableItem);
			final boolean hasContent = (gradableItem.getCourseContentId() != null && gradableItem
					.getCourseContentId().getIsSet());

			// only if the rows were originally created with content do we clear
			// them out
			if (hasContent)
			{
				// For content-linked columns, first the GB items parented by the attempt are
				// removed, then the tool's own items whose source pk1 is the attempt.
				discoveryManager.removeByParentAndSourceType(attemptId, NAUTILUS_SOURCE_TYPE);
				discoveryManager.removeBySourcePk1AndSourceType(attemptId, sourceTypeOfParent);
			}
			if (gradableItem.isVisibleToStudents())
			{

				// The key has the attempt as parent and the column id as source. The owner is the
				// student, falling back to getOwnerId when no membership is given.
				handleGradeChanged(gradableItem, attemptId, gradableItem.getId(),
						GRADE_CLEARED_EVENT, receivers, DiscoverableItem.defaultInstructorsNeuter,
						RecipientDeletionPolicy.NONE,
						courseMember == null ? null : courseMember.getUserId());
			}

			// Resend the notification back to the user's notification feed if
			// no attempts remain.
			if (!hasAttemptsRemaining && hasContent)
			{
				// Only content-linked columns with no attempts left get the content notification
				// resent to the receivers, with the default owner.
				SimpleNotificationItem notificationItem = populateSimpleNotificationItem(gradableItem);
				notificationItem.setOwnId(getOwnerId());
				discoveryManager.resendNewNotification(notificationItem, null, receivers,
						sourceTypeOfParent);
			}
		}
	}

	/**
	 * Only content-linked columns are accepted; otherwise IllegalArgumentException is thrown. Its
	 * callers check hasContent first.
	 */
	private static SimpleNotificationItem populateSimpleNotificationItem(GradableItem gradableItem)
			throws PersistenceException
	{
		// Only the grade item attributes are kept here.
		if (gradableItem == null || gradableItem.getCourseContentId() == null
				|| !gradableItem.getCourseContentId().getIsSet())
		{
			throw new IllegalArgumentException(
					"Invalid GradableItem passed in to populateSimpleNotificationItem");
		}

		Id contentId = gradableItem.getCourseContentId();
		Id gradableItemId = gradableItem.getId();

		SimpleNotificationItem notificationItem = new SimpleNotificationItem();
		notificationItem.setTitle(gradableItem.getTitle());
		notificationItem.setGradableItemId(gradableItemId);
		notificationItem.setContentId(contentId);
		notificationItem.setCourseId(gradableItem.getCourseId());
		notificationItem.setDueDate(gradableItem.getDueDate());
		// The content's start and end dates, not the grading period, set the window of the resent
		// item.
		Content content = ContentDbLoader.Default.getInstance().loadById(
				gradableItem.getCourseContentId());
		notificationItem.setStartDate(content.getStartDate());
		notificationItem.setEndDate(content.getEndDate());
		notificationItem.setIsGroupContent(content.getIsGroupContent());

		return notificationItem;
	}

	/**
	 * Unlike processClearAttempt, the posted item uses the grade detail as source and
	 * REPLACE_RELATED. It is also gated by the attempt checks, and the content notification is
	 * resent whenever the column is content-linked.
	 */
	private void processClearAttemptGrade(GradableItem gradableItem, Id attemptDetailId,
			Id gradeDetailId, Id groupAttemptId, NotificationActors senders,
			CourseMembership courseMembership) throws PersistenceException
	{
		final DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
		final boolean hasContent = (gradableItem.getCourseContentId() != null && gradableItem
				.getCourseContentId().getIsSet());

		// only if the rows were originally created with content do we clear them
		// out
		if (hasContent)
		{
			discoveryManager.removeByParentAndSourceType(attemptDetailId, NAUTILUS_SOURCE_TYPE);
		}

		if (gradableItem.isVisibleToStudents())
		{
			AttemptDetail attempt = AttemptDAO.get().loadById(attemptDetailId);
			// The attempt is reloaded here, so a cleared attempt posts only if it still passes the
			// completion, posting and reconciliation checks.
			if (attemptIsOkToSendNotificationsFor(gradableItem, attempt))
			{
				NotificationActors receivers = getActors(attempt, courseMembership, false);
				handleGradeChanged(gradableItem, attemptDetailId, gradeDetailId,
						GRADE_CLEARED_EVENT, receivers, DiscoverableItem.defaultInstructorsNeuter,
						RecipientDeletionPolicy.REPLACE_RELATED, null);
			}
		}

		// Resend the notification of the attempt, anonymously for anonymous
		// grading.
		if (hasContent)
		{
			SimpleNotificationItem notificationItem = populateSimpleNotificationItem(gradableItem);
			notificationItem.setAttemptId(attemptDetailId);
			notificationItem.setGroupAttemptId(groupAttemptId);
			notificationItem.setCourseMembershipId(courseMembership.getId());

			// With anonymous grading, the owner and membership are removed and the senders
			// replaced by anonymous ones, so the student is not identified.
			if (gradableItem.isAnonymousGrading())
			{
				notificationItem.setOwnId(null);
				notificationItem.setCourseMembershipId(null);
				senders = NotificationActors.createAnonymous();
			}
			else
			{
				notificationItem.setOwnId(courseMembership.getUserId());
			}

			final String sourceTypeOfParent = getSourceTypeOfExternalParent(gradableItem);
			discoveryManager.resendNewNotification(notificationItem, senders, null,
					sourceTypeOfParent);
		}
	}

	private static void removeBySourceIdAndOwner(Id sourcePk1, Id ownerId)
	{
		// Both ids must be set; otherwise nothing is removed.
		if (sourcePk1 != null && sourcePk1.getIsSet() && ownerId != null && ownerId.getIsSet())
		{
			DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
			discoveryManager.removeBySourcePk1AndSourceTypeAndOwnerId(sourcePk1,
					NAUTILUS_SOURCE_TYPE, ownerId);
		}
	}

	/**
	 * Defines the six GB events. Each takes its messages from one map, loaded once and keyed by
	 * event constant. Digest messages exist only for DUE, OVERDUE, GB_ATT_UPDATED and
	 * GB_NEEDS_RECON. Recipients are instructors and students for the due events, students for the
	 * grade events, and reconciler roles for reconciliation.
	 */
	private static ArrayList<NautilusEvent> loadEvents()
	{
		ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

		HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);

		events.add(new NautilusEvent(COLUMN_DUE_EVENT, "event.DUE", "event.description.DUE", messages
				.get(COLUMN_DUE_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE,
				COLUMN_DUE_EVENT), NautilusUtils.getInstructorAndStudentRoles(), null, null, true, null, null,
				null));
		// OVERDUE names DUE in the position where the grade events name GB_GRA_UPDATED, and it
		// carries the grade-overdue-column action.
		events.add(new NautilusEvent(COLUMN_OVERDUE_EVENT, "event.OVERDUE",
				"event.description.OVERDUE", messages.get(COLUMN_OVERDUE_EVENT),
				getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, COLUMN_OVERDUE_EVENT),
				NautilusUtils.getInstructorAndStudentRoles(), COLUMN_DUE_EVENT, null, true,
				new NautilusAction[]
				{ GRADE_OVERDUE_COLUMN_ACTION }, null, null));
		events.add(new NautilusEvent(MANUAL_GRADE_UPDATED_EVENT, "event.GB_GRA_UPDATED",
				"event.description.GB_GRA_UPDATED", messages.get(MANUAL_GRADE_UPDATED_EVENT),
				null, NautilusUtils.getStudentRoles(), null, VIEW_MYGRADE_ACTION, false, null,
				new NautilusAction[]
				{ VIEW_MYGRADE_ACTION }, null));
		events.add(new NautilusEvent(GRADE_CLEARED_EVENT, "event.GB_GRA_CLEARED",
				"event.description.GB_GRA_CLEARED", messages.get(GRADE_CLEARED_EVENT), null,
				NautilusUtils.getStudentRoles(), MANUAL_GRADE_UPDATED_EVENT, VIEW_MYGRADE_ACTION, false, null,
				new NautilusAction[]
				{ VIEW_MYGRADE_ACTION }, null));
		events.add(new NautilusEvent(ATTEMPT_GRADE_UPDATED_EVENT, "event.GB_ATT_UPDATED",
				"event.description.GB_ATT_UPDATED", messages.get(ATTEMPT_GRADE_UPDATED_EVENT),
				getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, ATTEMPT_GRADE_UPDATED_EVENT),
				NautilusUtils.getStudentRoles(), MANUAL_GRADE_UPDATED_EVENT, VIEW_MYGRADE_ACTION, false, null,
				new NautilusAction[]
				{ VIEW_MYGRADE_ACTION }, null));
		events.add(new NautilusEvent(NEEDS_RECONCILIATION_EVENT, "event.GB_NEEDS_RECON",
				"event.description.GB_NEEDS_RECON", messages.get(NEEDS_RECONCILIATION_EVENT),
				getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, NEEDS_RECONCILIATION_EVENT),
				ReconcilerHelper.getReconcilerRoles(), null, NEEDS_RECONCILIATION_ACTION,
				false, null, new NautilusAction[]
				{ NEEDS_RECONCILIATION_ACTION }, null));
		return events;
	}
}
