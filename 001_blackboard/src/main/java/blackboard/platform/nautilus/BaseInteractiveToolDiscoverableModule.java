package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.events.InteractiveToolEventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptNavHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.gradebook2.impl.NautilusGradeColumnModule;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Intermediate base class for handling InteractiveTools which have a 1:1 relationship between
 * itmes to attempts. The items may be a part of a group, or not.
 */
public abstract class BaseInteractiveToolDiscoverableModule extends BaseDiscoverableModule implements InteractiveToolEventHandler
{
  /*
   * Abstract Methods for Extensions
   */
  /**
   * @return string representing the attempt event from the descriptor.
   */
  public abstract String getAttemptEvent();

  /**
   * @return string representing the group attempt event from the descriptor.
   */
  public abstract String getGroupAttemptEvent();

  /**
   * returns the url leading back to the tool item.
   *
   * @param objectUuId
   * @param courseId
   * @param isGroup
   * @return the url of the tool item
   * @throws PersistenceException
   */
  public abstract String getToolReturnUrl(String objectUuId, Id courseId, boolean isGroup) throws PersistenceException;

  /**
   * get the category for outcome definition.
   *
   * @return the category for outcome definition.
   */
  public abstract String getOutcomeDefinitionCategory();

  /**
   * @return string representing the source type for notifications from this Interactive Tool.
   */
  public abstract String getSourceType();

  /**
   * constructs the attempt return/deep link url.
   *
   * @param courseId
   * @param attemptId
   * @return string for the relative attempt return url.
   */
  public static String getAttemptReturnUrl(Id courseId, Id attemptId)
  {
    return AttemptNavHelper.getAttemptGradingUrl(courseId, attemptId);
  }

  /**
   * constructs the group attempt return/deep link url.
   *
   * @param courseId
   * @param attempt
   * @param groupAttemptId
   * @return return a url for the group attempt.
   */
  public static String getGroupAttemptReturnUrl(Id courseId, AttemptDetail attempt, Id groupAttemptId)
  {
    return AttemptNavHelper.getGroupAttemptGradingUrl(courseId, attempt, groupAttemptId);
  }

  /*
   * Even Hooks
   * (non-Javadoc)
   * @see blackboard.platform.nautilus.BaseDiscoverableModule#getSourceUrl(blackboard.platform.nautilus.SourceId,
   *      blackboard.persist.Id, blackboard.persist.Id)
   */
  /**
   * Return a url to the attempt or item from the notification.
   *
   * @param sourceId the source of the item.
   * @param courseId of course where the item was found.
   * @param userId of the intended notification
   * @return the relative url expected by nautilus for the given notification.
   */
  @Override
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException
  {
    String event = sourceId.getEventType();
    String attemptEvent = getAttemptEvent();
    String groupAttemptEvent = getGroupAttemptEvent();

    try
    {
      // Attempt and group-attempt events carry the attempt id in the source's first external key;
      // any other event is treated as an item-level notification and routed to the tool's own url.
      if (NautilusToolbox.equalsAny(event, attemptEvent, groupAttemptEvent))
      {
        // attempt or group attempt
        final Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());

        if (StringUtil.isEqual(event, attemptEvent))
        {
          // if attempt
          return getAttemptReturnUrl(courseId, attemptId);
        }
        else
        {
          // else group attempt
          final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
          // Group attempts need the loaded attempt so the grading url can carry both the member
          // attempt and its group attempt id.
          return getGroupAttemptReturnUrl(courseId, attempt, attempt.getGroupAttemptId());
        }
      }
      else
      {
        // Non-attempt events always ask for the group form of the tool url, whatever the original
        // event was.
        return getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, true);
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error getting source url for assignment notification: " + sourceId, e);
      throw new NotificationException("Error getting source url for assignment notification: " + sourceId, e);
    }
  }

  /**
   * @param catName category name
   * @return check whether the category name represents a gradable item category that is associated
   *         with this InteractiveTool
   */
  @Override
  public boolean isOutcomeDefinitionCategory(String catName)
  {
    return (StringUtil.isEqual(catName, getOutcomeDefinitionCategory()));
  }

  /**
   * delete an individual attempt notification, and optionally any notifications for other attempts in the group.
   *
   * @param attempt from which to read the group and course informatio, and infer the
   * @param deleteAllInGroup true if we want to remove notifications that are associated with all ltis that
   *        are part of the same group otherwise just delete notificaiton for the attempt
   */
  public static void deleteAttemptNotification(AttemptDetail attempt, boolean deleteAllInGroup)
  {
    // Retries only on database deadlocks: up to 5 tries with 500 ms between them, so a persistent
    // deadlock waits about 2.5 seconds in total before the last deadlock exception is rethrown.
    int maxNumOfRetries = 5;
    int retryIndex = 0;
    boolean passed = false;
    NotificationException storedNotificationException = null;
    while (!passed && retryIndex < maxNumOfRetries)
    {
      try
      {
        _deleteAttemptNotification(attempt, deleteAllInGroup);
        passed = true;
      }
      catch (NotificationException e)
      {
        // Any other notification failure is rethrown at once without retrying.
        if (isSqlDeadlockException(e))
        {
          storedNotificationException = e;
          try
          {
            // wait for 500ms before the retry because we have to unlock the deatlock,
            // which means waiting for the other transaction to finish processing
            Thread.sleep(500);
            retryIndex++;
          }
          catch (InterruptedException e1)
          {
            // An interrupt during the wait ends the retries and wraps the deadlock exception
            // rather than the interrupt.
            throw new NotificationException(e);
          }
        }
        else
        {
          throw e;
        }
      }
    }
    // storedNotificationException is non-null whenever the loop ended without success, since only
    // deadlocks advance retryIndex.
    if (!passed && storedNotificationException != null)
    {
      throw storedNotificationException;
    }
  }

  /**
   * check if the root cause of the notification exception is SQL dead lock exception
   *
   * @param t NotificationException
   * @return true if we get SQL deadlock exception, false otherwise.
   */
  private static boolean isSqlDeadlockException(Throwable t)
  {
    boolean isSqlDeadlockException = false;
    // Deadlock detection walks to the root SQLException and lets the default database's dialect
    // decide, because deadlock codes differ between database types.
    SQLException cause = (SQLException) ExceptionUtil.getRootCause(t, SQLException.class);
    if (cause != null)
    {
      DbType dbType = BbDatabase.getDefaultInstance().getType();
      isSqlDeadlockException = dbType.getSQLExceptions().isDeadlock(cause);
    }
    return isSqlDeadlockException;
  }


  private static void _deleteAttemptNotification(AttemptDetail attempt, boolean deleteAllInGroup)
  {
    // A null attempt is a no-op, so callers need not check before deleting.
    if (attempt == null)
      return;

    try
    {
      // using the parentID, delete the SourceId and RecipientSet.
      Id gradableItemId = getGradableItemId(attempt);

      // checks to see if deleting all attempt group or just one
      Id groupAttemptId = attempt.getGroupAttemptId();
      // Only an attempt with a valid group attempt id can fan out; otherwise only this attempt's
      // notification is removed even when deleteAllInGroup is true.
      if (deleteAllInGroup && Id.isValid(groupAttemptId))
      {
        Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
        // remove all attempts from attachment service
        for (AttemptDetail attemptDetail : attempts)
        {
          deleteNotification(gradableItemId, attemptDetail.getId());
        }
      }
      else
      {
        deleteNotification(gradableItemId, attempt.getId());
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in deleting attempt submitted notification for Interactive Tool"
                               + " with id: ["
                               + attempt.getId().toExternalString()
                               + "], and deleteAllInGroup: ["
                               + deleteAllInGroup
                               + "].",
                               e);
      handleError(e, "nautilus.update.notification.generic.error");
    }
  }

  /**
   * returns the SourceID used for a given tool based on the attemptDetail and whether it is a group
   *
   * @param attemptDetail
   * @param isGroupAttempt
   * @return the SourceId of the given item
   * @throws PersistenceException
   */
  protected SourceId getSourceId(AttemptDetail attemptDetail, boolean isGroupAttempt) throws PersistenceException
  {
    Id gradableItemId = getGradableItemId(attemptDetail);
    return getSourceId(gradableItemId, attemptDetail, isGroupAttempt);
  }

  /**
   * Delete notification from the discovery service based on the parent object
   *
   * @param gradableItemId
   * @param attemptId
   */
  private static void deleteNotification(Id gradableItemId, Id attemptId)
  {
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    // Notifications are keyed by the gradable item as parent and the attempt as source, matching
    // the SourceId built in getSourceId.
    discoveryManager.removeByParentPk1AndSourcePk1(gradableItemId, attemptId);
  }

  /**
   * Assumes the attempt has a grade detail; a null one fails with NullPointerException.
   */
  private static Id getGradableItemId(AttemptDetail attemptDetail)
  {
    GradeDetail gradeDetail = attemptDetail.retrieveGradeDetail();
    return gradeDetail.getGradableItemId();
  }

  /**
   * add a group interactive tool notification in the notification ser vice
   *
   * @param outcomeDefinition see who submitted this item, whether is has a group.
   * @param attempt this actual attempt.
   * @param submittingCourseMembership the actual submitter.
   */
  @Override
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership submittingCourseMembership)
  {
    try
    {
      // Without a definition or submitter there is no course or originator, so nothing is posted.
      if (outcomeDefinition == null || submittingCourseMembership == null)
        return;

      Id courseId = outcomeDefinition.getCourseId();
      if (!this.checkToolAvailablity(getParentTool(), courseId))
        return;

      Id ownerId = submittingCourseMembership.getUserId();
      Id groupAttemptId = attempt.getGroupAttemptId();
      Id gradableItemId = convertToGradableItemId(outcomeDefinition.getId());
      // A group submission without a valid group attempt cannot be fanned out to members, so it is
      // only logged.
      if (Id.isValid(groupAttemptId))
      {
        Id groupId = getGroupId(outcomeDefinition.getLinkId(), courseId);
        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
        Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttemptId);
        boolean firstAttempt = true;
        // Each group member's attempt gets its own notification whose action goes to that member;
        // the submitter is only the originator.
        for (AttemptDetail attemptDetail : attempts)
        {
          final GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
          try
          {
            final CourseMembership courseMember = CourseMembershipDbLoader.Default.getInstance().loadById(gradeDetail.getCourseUserId());
            Id userId = courseMember.getUserId();
            SourceId sourceId = getSourceId(gradableItemId, attemptDetail, true);
            AvailableItem availableItem = new AvailableItem(sourceId);
            availableItem.setTitle(outcomeDefinition.getTitle());
            // we set the originator to be the user that submitted (for context)
            availableItem.setOriginatorUserId(ownerId);
            availableItem.setCourseId(courseId);

            // graders of the group get the info blocks showing the user submitted.
            // the user submitting the attempt gets the action block.
            Set<Id> graders = LimitedGraderUtil.getGroupGraders(courseId, groupId, null);

            discoveryManager.addAvailableNotification(availableItem,
                                                      NotificationActors.createGroupUser(userId, groupId, null),
                                                      NotificationActors.createGroupUsers(new ArrayList<>(graders),
                                                                                          groupId,
                                                                                          firstAttempt ? null : NotificationItemRecipient.Status.NEUTER),
                                                      DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);

            // Remove any previously created grade cleared notification
            NautilusGradeColumnModule.removeGradeClearedNotification(gradableItemId, userId);

            // graders get an unprocessed status only for the first member of the group
            firstAttempt = false;
          }
          catch (KeyNotFoundException e)
          {
            NautilusToolbox.logInfo("Error loading course membership for user with user id: ["
                                    + gradeDetail.getCourseUserId().toExternalString()
                                    + "], the user might not be enabled.");
          }
        }
      }
      else
      {
        NautilusToolbox.logInfo("Error occurred in handling needs grading notification for group activity"
                                + " with attempt id: ["
                                + attempt.getId().toExternalString()
                                + "], because the associated group attempt does not exist.");
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in generating group attempt submitted notification for Interactive Tool"
                               + " with course id:  "
                               + outcomeDefinition.getCourseId().toExternalString()
                               + ", and group Interactive Tool: "
                               + outcomeDefinition.getTitle(),
                               e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }


  /**
   * add a interactive tool notification in the notification service
   *
   * @param outcomeDefinition see who submitted this item, whether is has a group.
   * @param attemptDetail the actual attempt
   * @param submittingCourseMembership the actual submitter.
   */
  @Override
  public void handleItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attemptDetail, CourseMembership submittingCourseMembership)
  {
    try
    {
      // submittingCourseMembership is not checked here; a null value fails below and ends in the
      // catch block.
      if (outcomeDefinition == null || attemptDetail == null)
        return;

      if (!this.checkToolAvailablity(getParentTool(), outcomeDefinition.getCourseId()))
        return;

      Id courseId = outcomeDefinition.getCourseId();
      String title = outcomeDefinition.getTitle();
      Id ownerId = submittingCourseMembership.getUserId();
      Id gradableItemId = convertToGradableItemId(outcomeDefinition.getId());
      Id courseContentId = outcomeDefinition.getContentId();

      // create a source id
      SourceId sourceId = getSourceId(gradableItemId, attemptDetail, false);

      // create available item
      AvailableItem availableItem = new AvailableItem(sourceId);
      availableItem.setTitle(title);
      // we set the originator to be the user that submitted (for context)
      availableItem.setOriginatorUserId(ownerId);
      availableItem.setCourseId(courseId);
      availableItem.setContentId(courseContentId);

      DiscoveryManagerFactory.getInstance()
        .addAvailableNotification(availableItem,
                                  NotificationActors.createUser(ownerId, NotificationItemRecipient.Status.NEUTER),
                                  NotificationActors.createUsers(LimitedGraderUtil.getGraders(submittingCourseMembership.getCourseId(),
                                                                                              submittingCourseMembership.getId(),
                                                                                              null)),
                                  DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);

      // Remove any previously created grade cleared notification
      NautilusGradeColumnModule.removeGradeClearedNotification(gradableItemId, ownerId);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in generating attempt submitted notification for Interactive Tool"
                               + " with course id:  "
                               + outcomeDefinition.getCourseId().toExternalString()
                               + ", and Interactive Tool: "
                               + outcomeDefinition.getTitle(),
                               e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * getSourceId
   * 
   * @param gradableItemId
   * @param attemptDetail
   * @param isGroupAttempt
   * @return the SourceId of the given attempt
   * @throws PersistenceRuntimeException
   * @throws KeyNotFoundException
   */
  private SourceId getSourceId(Id gradableItemId, AttemptDetail attemptDetail, boolean isGroupAttempt) throws PersistenceRuntimeException,
                                                                                                             KeyNotFoundException
  {
    // The event type must match getAttemptEvent or getGroupAttemptEvent so getSourceUrl can later
    // route the notification back.
    String eventType = isGroupAttempt ? getGroupAttemptEvent() : getAttemptEvent();
    GradableItem gradableItem = GradableItemDAO.get().loadById(gradableItemId);
    return new SourceId(gradableItemId, attemptDetail.getId(), getSourceType(), eventType, gradableItem);
  }

  /*
   * Strategies
   */

  /**
   * Create/update the notification for the given INteractive TooNotification with the changes
   * specified.
   *
   * @param oldNotification to be updated
   * @param newNotificationSettings dates and policies to apply to the notification. The notification
   *        itself can be ignored, just the details
   */
  @Override
  public void updateNotification(SimpleNotificationItem oldNotification, SimpleNotificationItem newNotificationSettings)
  {
    // for now, do nothing.
  }

  /**
   * send a notification when admins or instructors change due dates or becomes available
   *
   * @param item
   * @param senders sender actors with ancestry
   * @param recipients recipient actors with ancestry
   */
  @Override
  public void resendNewNotification(SimpleNotificationItem item, NotificationActors senders, NotificationActors recipients)
  {
    // do nothing.
  }

  /**
   * generate a list of notifications for the given course
   *
   * @param courseId the course to investigate
   * @param type of startup regisration
   * @param extraFields optional vector of required fields to populate for each notification
   * @return always null, no startup notifications are generated.
   */
  @Override
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, StartupType type, Set<String> extraFields)
  {
    // No startup notifications exist for these tools; callers get null, not an empty list.
    return null;
  }
}
