package blackboard.platform.nautilus.service.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManager;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy;
import blackboard.platform.nautilus.DiscoverableItem.RoleModifyPolicy;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModule.StartupType;
import blackboard.platform.nautilus.DiscoveryException;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemComposite.ActorOperation;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Status;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DistributionManager;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang.ObjectUtils;

/**
 * Serves both the public and the internal discovery interfaces. The only per-instance state is the
 * three manager references and the lazily built module map, so behaviour depends on those
 * factories and on the current request context.
 */
public class DiscoveryManagerImpl extends BaseManager implements DiscoveryManager, InternalDiscoveryManager
{
    /**
     * Every read and write of notification items, recipients, statuses and pending actor data goes
     * through this store manager.
     */
    final private InternalNotificationStoreManager _notificationManager = InternalNotificationStoreManagerFactory.getInstance();
    
    /**
     * Used to post notifications that are due right away (push notify) and to send the summary
     * email at the end of a blitz.
     */
    final private DistributionManager _distributionManager = DistributionManagerFactory.getInstance();
    
    /**
     * Supplies courses for the availability and closed checks, and for the Ultra check in the
     * learning module filter.
     */
    final private CourseManager _courseManager = CourseManagerFactory.getInstance();
    
    /**
     * Filled on first use by getCachedModulesMap. Its keys are the set of valid source types
     * checked by validation, and its values are the modules that calls are delegated to.
     */
    private Map<String,DiscoverableModule> _supportedModulesMap;

    /**
     * Error message keys
     */
    private static final String ADD_NOTIFICATION_ERROR_MSG_KEY = "nautilus.add.notification.generic.error";
    
    /**
     * Key passed to handleError for failures in the update paths, including
     * addOrResetRecipientStatus, addOrAppendActors, deleteOverridenRecipients and
     * updateCourseContentId.
     */
    private static final String UPDATE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.update.notification.generic.error";
    
    /**
     * Key used only by the set-based removal methods. The single-id removal methods instead ignore
     * key-not-found errors and rethrow other persistence errors unwrapped.
     */
    private static final String DELETE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.delete.notification.generic.error";
    
    /**
     * Empty Set
     */
    private static final Set<String> EMPTY_NOTIFICATION_EXCLUSIONS = new HashSet<String>();
    
    /**
     * Context attribute prefix under which a supplier of the existing {@code NotificationItem} is kept per source id.
     */
    private final String CONTEXT_PREFIX_NOTIFICATION_ITEM = "CONTEXT_PREFIX_NOTIFICATION_ITEM_";

    /**
     * Default constructor
     */
    public DiscoveryManagerImpl()
    {
        super();
    }


    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#addScheduledNotification
     *      (blackboard.platform.nautilus.SchedulableItem,
     *      blackboard.platform.nautilus.NotificationActors,
     *      blackboard.platform.nautilus.NotificationActors,
     *      RecipientDeletionPolicy)
     */
    @Override
    public void addScheduledNotification(
                    SchedulableItem scheduledItem,
                    NotificationActors senders,
                    NotificationActors receivers,
                    RecipientDeletionPolicy recipientDeletionPolicy)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addScheduledNotification.  Adding scheduled item " + scheduledItem + " for receivers " + receivers  + " and senders " + senders + ". ");
        try 
        {
            // Assertion failures inside the check throw and are wrapped below. A false result
            // (notifications disabled, the method disabled by the admin, or the learning module
            // filter rejecting the event) makes the call a silent no-op.
            if (checkValidAddItemRequest(scheduledItem))
            {
                // A scheduled item carries start, due and end dates but no default sender or
                // receiver status.
                final NotificationItem item = createNotificationItem(scheduledItem);
                // The short overload passes a null UUID and a null status override, which marks
                // this as an ordinary add rather than a blitz.
                processAddRequest(item, scheduledItem, senders, receivers, recipientDeletionPolicy);
            }
        }
        catch (Exception e)
        {
            // handleError always throws, so every failure reaches the caller as a
            // NotificationException.
            handleError(e, ADD_NOTIFICATION_ERROR_MSG_KEY);
        }
    }

    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#addAvailableNotification
     *      (blackboard.platform.nautilus.AvailableItem,
     *      blackboard.platform.nautilus.NotificationActors,
     *      blackboard.platform.nautilus.NotificationActors,
     *      RecipientDeletionPolicy)
     */
    @Override
    public void addAvailableNotification(
                    AvailableItem availableItem, 
                    NotificationActors senders,
                    NotificationActors receivers,
                    RecipientDeletionPolicy recipientDeletionPolicy)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addAvailableNotification.  Adding available item " + availableItem + " for receivers " + receivers  + " and senders " + senders + ". ");
        try
        {
            if(checkValidAddItemRequest(availableItem))
            {
                // Here receivers must not be null, because createNotificationItem reads
                // receivers.getInitialStatus() without a check. A null would surface as a
                // NotificationException through the catch below.
                final NotificationItem item = createNotificationItem(availableItem, senders, receivers);
                processAddRequest(item, availableItem, senders, receivers, recipientDeletionPolicy);
            }
        }
        catch (Exception e)
        {
            handleError(e, ADD_NOTIFICATION_ERROR_MSG_KEY);
        }
    }


    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#getNotification(blackboard.platform.nautilus.SourceId)
     */
    @Override
    public DiscoverableItem getNotification(SourceId sourceId)
    {
        // A null source id fails here, before any store access.
        NautilusToolbox.assertNotNull(sourceId, "sourceId");
        
        // Stays null when no item is stored for the source id, or when the stored type is neither
        // AVAILABLE nor SCHEDULED.
        DiscoverableItem discoverable = null;
        
        final NotificationItem item = _notificationManager.getNotification(sourceId, false);
        
        if  (item != null)
        {
            final List<NotificationItemRecipient> recipients = _notificationManager.getNotificationRecipients(item.getId());
            
            final Set<Id> recipientIds = new HashSet<Id>();
            final Set<Id> senders = new HashSet<Id>();
            
            for  (NotificationItemRecipient recipient : recipients)
            {
                if (recipient.getType().equals(NotificationItemRecipient.Type.RECEIVER))
                {
                    recipientIds.add(recipient.getUserId());
                }
                else if (recipient.getType().equals(NotificationItemRecipient.Type.SENDER))
                {
                    senders.add(recipient.getUserId());
                }
            }
            
            // The stored item is wrapped in the discoverable type that matches its type, so
            // callers get back the same kind of object they registered.
            if(item.getType().equals(NotificationItem.Type.AVAILABLE))
            {
                discoverable = getAvailableNotification(item);
            }
            else if (item.getType().equals(NotificationItem.Type.SCHEDULED))
            {
                discoverable = getScheduledNotification(item);
            }
        }
        
        return discoverable;
    }
   
    /**
     * Helper to create available notification item
     */
    private AvailableItem getAvailableNotification(NotificationItem item)
    {
        return new AvailableItem(item);
    }
    
    /**
     * Helper to create schedulable notification item
     */
    private SchedulableItem getScheduledNotification(NotificationItem item)
    {
        return new SchedulableItem(item);
    }
    
    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#hardDeleteRecipients(blackboard.platform.nautilus.SourceId, java.util.Set)
     */
    @Override
    public void hardDeleteRecipients(final SourceId id, final Set<Id> recipients)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeRecipients.  Removing recipient with id: " + id);
        // Delegates without a try block, so store exceptions reach the caller unwrapped.
        _notificationManager.hardDeleteRecipients(id, recipients);
    }
    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#updateAvailableNotification
     *      (blackboard.platform.nautilus.AvailableItem,
     *      blackboard.platform.nautilus.NotificationActors,
     *      blackboard.platform.nautilus.NotificationActors,
     *      RecipientDeletionPolicy)
     */
    @Override
    public void updateAvailableNotification(
                    AvailableItem availableItem, 
                    NotificationActors senders,
                    NotificationActors receivers,
                    RecipientDeletionPolicy recipientDeletionPolicy,
                    boolean addIfNotFound, 
                    boolean updateReceivers)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateAvailableNotification.  Updating available item " + availableItem + "for senders " + senders + " and receivers " + receivers);
        
        try
        {
            // Uses the same validation as the add path. When it returns false, neither the item
            // nor its recipients are touched.
            if(checkValidAddItemRequest(availableItem))
            {
                final NotificationItem newItem = createNotificationItem(availableItem, senders, receivers);
                
                // Merges the changed fields into the stored item, or adds a new one when none
                // exists and addIfNotFound is set.
                processUpdateRequest(newItem, availableItem, senders, receivers, recipientDeletionPolicy, addIfNotFound);
                
                // Runs after the item update so that an item created just above is found.
                // updateRecipients looks the item up again and does nothing when none is stored,
                // for example when addIfNotFound is false, or when the add was skipped because the
                // course is unavailable.
                if(updateReceivers)
                {
                    this.updateRecipients(availableItem.getSourceId(), senders, receivers, recipientDeletionPolicy);
                }
            }
        }
        catch (Exception e)
        {
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#updateScheduledNotification
     *      (blackboard.platform.nautilus.SchedulableItem,
     *      blackboard.platform.nautilus.NotificationActors,
     *      blackboard.platform.nautilus.NotificationActors,
     *      RecipientDeletionPolicy)
     */
    @Override
    public void updateScheduledNotification(
                    SchedulableItem scheduledItem, 
                    NotificationActors senders,
                    NotificationActors receivers,
                    RecipientDeletionPolicy recipientDeletionPolicy,
                    boolean addIfNotFound, 
                    boolean updateReceivers)
    {
        // Delegates with RoleModifyPolicy.NONE, so callers of this overload get the plain
        // recipient replacement.
        updateScheduledNotification(scheduledItem, senders, receivers, recipientDeletionPolicy, addIfNotFound, updateReceivers, RoleModifyPolicy.NONE);
    }
    
    
    /**
     * The role modify policy is used only when updateReceivers is true, where it is passed on to
     * updateRecipients. The item update itself ignores it.
     */
    @Override
    public void updateScheduledNotification(
                    SchedulableItem scheduledItem, 
                    NotificationActors senders,
                    NotificationActors receivers,
                    RecipientDeletionPolicy recipientDeletionPolicy,
                    boolean addIfNotFound, 
                    boolean updateReceivers,
                    RoleModifyPolicy roleModifyPolicy)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateScheduledNotification.  Updating Schedulable item " + scheduledItem + "for senders " + senders + " and receivers " + receivers);
        
        try
        {
            if(checkValidAddItemRequest(scheduledItem))
            {
                final NotificationItem newItem = createNotificationItem(scheduledItem);
                
                // Same merge-or-add step as the available path. The scheduled item contributes
                // start and due dates to the comparison.
                processUpdateRequest(newItem, scheduledItem, senders, receivers, recipientDeletionPolicy, addIfNotFound);
                
                if(updateReceivers)
                {
                    this.updateRecipients(scheduledItem.getSourceId(), senders, receivers, recipientDeletionPolicy, roleModifyPolicy);
                }
            }
        }
        catch (Exception e)
        {
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }

    /**
     * Returns true only when override settings are on and the start date is null, in the past, or
     * exactly now. Example: with override on and a start date one hour ahead, the result is false,
     * so the item waits for normal processing.
     */
    private boolean checkPushNotify(NotificationItem item)
    {
        boolean pushNotify = false;
        
        final Calendar now = Calendar.getInstance();
        boolean startDateReached = true;
        
        if  (item.getStartDate() != null)
        {
            Calendar startDate = item.getStartDate();
            
            // A missing start date counts as reached, so items without a start date push as soon
            // as override is on.
            startDateReached = (startDate.before(now) || startDate.equals(now));
        }
        
        if (item.getOverrideSettings() && startDateReached)
        {
            pushNotify = true;
        }
        
        return pushNotify;
    }
    
    /**
     * Applies only to content whose last ancestor is a learning unit or lesson plan. DUE and
     * OVERDUE events get the parent title as a prefix, for example "Unit 1 : Quiz 2". Any other
     * event in a non-Ultra course is rejected. All other items pass unchanged with true.
     */
    private boolean handleLearningModuleOrLessonPlanEvent(DiscoverableItem item) 
    {
        boolean validEvent = true;
        try
        {
            // Items with no valid content id skip the filter and stay valid.
            if (Id.isValid(item.getContentId()))
            {
                Content content = item.getContent();
                if (Id.isValid(content.getParentId()))
                {
                    // The last element of the ancestor list is taken as the containing item. An
                    // empty list throws here and ends up in the catch below.
                    Content parentContent = Iterables.getLast(content.getAncestors());
                    if (NautilusUtils.isLearningUnitOrLessonPlan(parentContent.getContentHandler()))
                    {

                        // This changes the discoverable's title in place. Callers run
                        // checkValidAddItemRequest before createNotificationItem, so the prefixed
                        // title is the one copied into the new NotificationItem.
                        if (NautilusToolbox.equalsAny(item.getEventType(), "DUE", "OVERDUE")) 
                        {
                            //Update title, adding Learning Module/Lesson Plan name to event name.
                            item.setTitle(parentContent.getTitle() + " : " + item.getTitle());
                        }
                        else if (!_courseManager.getCourse(content.getCourseId()).getUltraStatus().isUltra())
                        {
                            //Other events get no notification in original courses.
                            validEvent = false;
                        }
                    }  
                }
            }
        }
        catch (Exception e)
        {
            // handleError always throws, so a failure here never returns false. It propagates as a
            // NotificationException, and the caller's own handleError rethrows it unchanged.
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
        return validEvent;
    }

    /**
     * Has three outcomes. If an item is stored, changed fields are merged into it field by field.
     * If none is stored and addIfNotFound is set, the item is added. Otherwise only the title is
     * propagated to other notifications that share the content id.
     */
    private void processUpdateRequest(
                    NotificationItem newItem, 
                    DiscoverableItem discoverable,
                    NotificationActors senders, 
                    NotificationActors receivers,
                    RecipientDeletionPolicy recipientDeletionPolicy, 
                    boolean addIfNotFound)
    {
        // The stored item is the one that gets changed and saved. newItem only supplies the
        // incoming values.
        final NotificationItem existingItem = _notificationManager.getNotification(discoverable.getSourceId(), false);
        
        if (existingItem != null)
        {
            // The flags collect what changed so that persistence, status reset, title propagation
            // and push happen once, after all fields are compared.
            boolean itemHasChanged = false;
            boolean resetStatus = false;
            boolean updateTitleByContentId = false;
            final Calendar now = Calendar.getInstance();
            
            /**
             *  Change the title of first level notifications when source title is changed;
             *  when a content id is set, titles are also updated by content id
             */
            final String newTitle = newItem.getTitle();
            // An empty or null incoming title never overwrites the stored title.
            if (StringUtil.notEmpty(newTitle) 
                && !newTitle.equals(existingItem.getTitle()))
            {
                existingItem.setTitle(newTitle);
                itemHasChanged = true;
                
                // Title propagation by content id is deferred until after the item itself is
                // saved, and happens only when the stored item has a content id that is set.
                if  (existingItem.getCourseContentId() != null
                    && existingItem.getCourseContentId().getIsSet())
                {
                    updateTitleByContentId = true;
                }
            }
            
            /**
             *  Update the owner userId when a different owner is supplied.
             */ 
            final Id newOwnerUserId = newItem.getOwnerUserId();
            // A null incoming owner leaves the stored owner in place.
            if (newOwnerUserId != null && !newOwnerUserId.equals(existingItem.getOwnerUserId())) {
                existingItem.setOwnerUserId(newOwnerUserId);
                itemHasChanged = true;
            }            

            final Calendar oldStartDate = existingItem.getStartDate();
            final Calendar newStartDate = newItem.getStartDate();
            
            // The comparison is null-safe, so going from a date to null also counts as a change,
            // and the stored start date is cleared.
            if  (!(ObjectUtils.equals(oldStartDate, newStartDate)))
            {
                existingItem.setStartDate(newStartDate);
                itemHasChanged = true;
                
                //set the flag only if the start date moves from the past into the future
                if (newStartDate != null 
                    && oldStartDate != null
                    && newStartDate.after(now) 
                    && !oldStartDate.after(now))
                {
                    resetStatus = true;
                }
            }
            
            final Calendar oldEndDate = existingItem.getEndDate();
            final Calendar newEndDate = newItem.getEndDate();
            
            if  (!(ObjectUtils.equals(oldEndDate, newEndDate)))
            {
                // A change is ignored when both the old and the new end date are already past.
                // Example: old end last week, new end yesterday keeps the stored value and sets no
                // flag. If either date is null or in the future, the new date is applied.
                if (oldEndDate == null || newEndDate == null || !(oldEndDate.before(now) && newEndDate.before(now)))
                {
                    existingItem.setEndDate(newEndDate);
                    itemHasChanged = true;
                }
            }
            
            final Calendar oldDueDate = existingItem.getDueDate();
            final Calendar newDueDate = newItem.getDueDate();
            
            if  (!(ObjectUtils.equals(oldDueDate, newDueDate)))
            {
                // The due date may be cleared to null. In that case checkDueEventValidity leaves
                // the event type as it is, because both of its branches need a non-null date.
                existingItem.setDueDate(newDueDate);
                
                //switch between DUE and OVERDUE according to the new due date
                checkDueEventValidity(existingItem);
                itemHasChanged = true;
                // Any due date change resets recipient statuses, because a DUE or OVERDUE
                // notification may need to be delivered again.
                resetStatus = true;
            }
            
            // Override settings come from the discoverable. They are the same value
            // populateCommonAttributes copied into newItem.
            if  (existingItem.getOverrideSettings() != discoverable.getOverrideSettings())
            {
                existingItem.setOverrideSettings(discoverable.getOverrideSettings());
                itemHasChanged = true;
            }
            
            // When no field changed, nothing is saved, no statuses are reset and nothing is
            // pushed, even with addIfNotFound set.
            if  (itemHasChanged)
            {
                _notificationManager.updateNotification(existingItem);
                // Read after checkDueEventValidity, so it reflects the event type after the due
                // date switch. Its negation is passed as the last argument of both status resets.
                boolean isOverdueEvent = existingItem.getEventType().equals("OVERDUE");
                
                // addIfNotFound also forces a reset to UNPROCESSED on any saved change, not only
                // on the date cases that set resetStatus.
                if  (addIfNotFound || resetStatus)
                {
                    _notificationManager.resetRecipientStatuses(existingItem.getId(), NotificationItemRecipient.Status.UNPROCESSED, false, !isOverdueEvent);
                }
                
                // Runs after updateNotification, so other notifications sharing the content id
                // receive the same title the stored item now has.
                if(updateTitleByContentId)
                {
                    _notificationManager.updateTitleByContentId(newTitle, existingItem.getCourseContentId());
                }
                
                // For a push, statuses move straight on from the UNPROCESSED reset above to
                // NOTIFIED, and the item is posted at once instead of waiting for normal
                // processing.
                if  (checkPushNotify(existingItem))
                {
                    //push the change out right away
                    _notificationManager.resetRecipientStatuses(existingItem.getId(), NotificationItemRecipient.Status.NOTIFIED, false, !isOverdueEvent);
                    
                    _distributionManager.postReadyNotifications(existingItem);
                }
            }
        }
        else if (addIfNotFound)
        {
            // The add path may do nothing, for example for an unavailable course. The title
            // propagation below still runs in that case.
            processAddRequest(newItem, discoverable, senders, receivers, recipientDeletionPolicy);
            
            if(StringUtil.notEmpty(newItem.getTitle()) 
                            && newItem.getCourseContentId() != null 
                            && newItem.getCourseContentId().getIsSet())
            {
                // Keeps existing notifications that share this content id in step with the title
                // of the newly added item.
                _notificationManager.updateTitleByContentId(newItem.getTitle(), newItem.getCourseContentId());
            }
        }
        else
        {
            // Even when nothing is stored for this source id and no add is requested, other
            // notifications that share the content id still get the new title.
            if(StringUtil.notEmpty(newItem.getTitle()) 
                            && newItem.getCourseContentId() != null 
                            && newItem.getCourseContentId().getIsSet())
            {
                _notificationManager.updateTitleByContentId(newItem.getTitle(), newItem.getCourseContentId());
            }
        }
    }

    private void processAddRequest(NotificationItem item, DiscoverableItem discoverable,
                                      NotificationActors senders, NotificationActors receivers,
                                      RecipientDeletionPolicy recipientDeletionPolicy)
    {
        // Passes a null UUID and a null status override, leaving both to the store's defaults.
        processAddRequest(item, discoverable, senders, receivers, recipientDeletionPolicy, null, null);
    }

    private void processAddRequest(NotificationItem item, DiscoverableItem discoverable,
                                      NotificationActors senders, NotificationActors receivers,
                                      RecipientDeletionPolicy recipientDeletionPolicy,
                                      String uuid,
                                      Status status)
    {
        // These assertions sit outside the try below, so invalid input throws to the caller.
        // Failures inside the try are only logged.
        NautilusToolbox.assertNotNull(item, "item");
        NautilusToolbox.assertNotNull(discoverable,"discoverable");
        NautilusToolbox.assertParam(StringUtil.notEmpty(item.getSourceId()), "item.sourceId", "Invalid source id.");
        // The source type must be a key of the cached module map.
        NautilusToolbox.assertParam(getSourceTypes().contains(item.getSourceType()), "item.sourceType", "Invalid source type");
        
        // A supplier stored in the request context for this source id takes precedence over a
        // store lookup. addOrResetRecipientStatus stores one that returns null, which forces the
        // new-item path. An earlier add for the same source id in the same context stores one that
        // returns the item it found.
        Supplier<NotificationItem> existingItem = (Supplier<NotificationItem>)
            ContextManagerFactory.getInstance().getContext().getAttribute(CONTEXT_PREFIX_NOTIFICATION_ITEM + discoverable.getSourceId().toString());
        
        if(null == existingItem)
        {
            // The memoized supplier performs at most one store lookup, even though
            // existingItem.get() is called several times below.
            existingItem = Suppliers.memoize(() -> _notificationManager.getNotification(discoverable.getSourceId(), false));
        }
        
        try
        {   
            Id courseId = item.getCourseId();
            // An item without a course id has no course, and the availability check below is
            // skipped.
            Course course = courseId == null ? null : _courseManager.getCourse(courseId);
            
            // Proceeds only with no course, or with a course whose cached availability flag is
            // true and that is not closed. Otherwise the call does nothing.
            if(course == null || (course.getIsAvailableCached() && !course.isClosed()))
            {
                if(existingItem.get() == null)
                {
                    // Runs before the composite is built, so a DUE item whose due date has passed
                    // is stored as OVERDUE from the start.
                    checkDueEventValidity(item);
                    
                    final NotificationItemComposite composite = getNotificationItemComposite(item, discoverable, senders, receivers, recipientDeletionPolicy);
                    // For ordinary adds the status override and UUID are null. A content blitz
                    // passes NOTIFIED and its task id.
                    composite.setStatusOverride(status);
                    composite.setUUID(uuid);
                    composite.setActorOperation(ActorOperation.ADD_NEW);
    
                    // Only content with a valid parent id sets a parent content id on the item.
                    if  (discoverable.getContent() != null && Id.isValid(discoverable.getContent().getParentId()))
                    {
                        item.setParentContentId(discoverable.getContent().getParentId());
                    }
    
                    try
                    {
                        _notificationManager.addNotification(composite);
                    }
                    catch  (DiscoveryException de)
                    {
                        // treat exception as non-fatal if it is this specific exception
                        if  (isUniqueKeyViolation(de, null))
                        {
                            // A unique-key violation means another writer stored this source id
                            // first. The item is read again, and if found, the actors are appended
                            // to it instead of failing.
                            Supplier<NotificationItem> nItem = Suppliers.memoize(() -> _notificationManager.getNotification(discoverable.getSourceId(), false));
                            
                            if  (nItem.get() != null)
                            {
                                existingItem = nItem;
                                processAddOrAppendActors(existingItem.get(), discoverable, senders, receivers, recipientDeletionPolicy, true);
                            }
                        }
                        
                        // Rethrows when the error was not a unique-key violation or the re-read
                        // found nothing. The outer catch then logs it, so it still does not reach
                        // the caller.
                        if (existingItem.get() == null)
                        {
                            throw de;
                        }
                    } 
    
                    //queue the actors of the newly added notification
                    if  ((existingItem.get() == null) && discoverable.getAddActors() && ((senders != null) || (receivers != null)))
                    {
                        // Actors are queued only when the add went through without a collision
                        // (existingItem still null), the discoverable asks for actors to be added,
                        // and at least one actor set is given.
                        boolean pushNotify = checkPushNotify(composite.getNotificationItem());
    
                        // Actors are stored as pending data rather than written directly. The push
                        // below then posts the item at once when its start date has been reached
                        // and override is on.
                        _notificationManager.addPendingData(composite);
                        if  (pushNotify)
                        {
                            _distributionManager.postReadyNotifications(composite.getNotificationItem());
                        }
                    }
                }
                else
                {
                    // The found item is cached in the context as a constant supplier, so later
                    // adds for the same source id in this context reuse it without reading the
                    // store again.
                    final NotificationItem nItem = existingItem.get();
                    
                    ContextManagerFactory.getInstance().getContext().setAttribute(
                                    CONTEXT_PREFIX_NOTIFICATION_ITEM + discoverable.getSourceId().toString(),
                                    (Supplier<NotificationItem>) () -> nItem); 
                    
                    // Appends to the existing item with resendIfRecipientExists set to true.
                    processAddOrAppendActors(existingItem.get(), discoverable, senders, receivers, recipientDeletionPolicy, true);
                }
            }
        }
        catch  (Exception e)
        {
            // Any failure inside the try is only logged. The caller gets no exception and cannot
            // tell the add was skipped.
            NautilusToolbox.logError("Error adding notification: " + item, e);
        }
    }
    
    /**
     * Switches the event type between due and overdue depending on whether the due date has passed.
     */
    private void checkDueEventValidity(NotificationItem item)
    {
        // The event type must not be null. Example: DUE with yesterday's due date becomes OVERDUE,
        // and OVERDUE with tomorrow's due date becomes DUE. A null due date, or one equal to now,
        // leaves the type unchanged.
        final Calendar now = Calendar.getInstance();
        
        if  (item.getEventType().equals("DUE")
        && item.getDueDate() != null && item.getDueDate().before(now))
        {
            item.setEventType("OVERDUE");
        }
        else if (item.getEventType().equals("OVERDUE")
        && item.getDueDate() != null && item.getDueDate().after(now))
        {
            item.setEventType("DUE");
        }
    }

    private NotificationItemComposite getNotificationItemComposite(NotificationItem item,
                                                                  DiscoverableItem discoverable,
                                                                  NotificationActors senders,
                                                                  NotificationActors receivers,
                                                                  RecipientDeletionPolicy recipientDeletionPolicy)
    {
        // The composite bundles the item with its actors and deletion policy. The add-actors flag
        // is copied from the discoverable because the constructor does not take it.
        NotificationItemComposite composite = new NotificationItemComposite(item, senders, receivers, recipientDeletionPolicy);
        composite.setAddActors(discoverable.getAddActors());
        
        return composite;
    }
    
   

    /**
     * This method will check to see if all the required attributes exist before processing an add request
     */
    private boolean checkValidAddItemRequest(DiscoverableItem item)
    {
        // The four assertions throw for a missing item or source id, an invalid course id, or a
        // source type that no module supports.
        NautilusToolbox.assertNotNull(item,"item");
        NautilusToolbox.assertNotNull(item.getSourceId(), "item.sourceId");
        NautilusToolbox.assertParam(Id.isValid(item.getCourseId()), "item.courseId", "Invalid course id");
        NautilusToolbox.assertParam(getSourceTypes().contains(item.getSourceId().getSourceType()), "item.sourceId.sourceType", "Invalid source type: " + item.getSourceId().getSourceType());

        // Evaluated left to right with short-circuiting, so the learning module filter, and the
        // title prefix it can add, run only when notifications are enabled and the method is not
        // disabled by the admin.
        return _notificationManager.isNotificationsEnabled() && !_notificationManager.isAdminMethodDisabled(item.getSourceId(), item.getCourseId())
             && handleLearningModuleOrLessonPlanEvent(item); 
    }
    
    /**
     * 
     * @return the supported source types
     */
    private Collection<String> getSourceTypes()
    {
        // The supported source types are exactly the keys of the module map.
        return getCachedModulesMap().keySet();
    }
    
    
    /**
     * Get the Discoverable Module by source type
     * @param sourceType
     * @return Discover Module
     */
    private DiscoverableModule getDiscoverableModule(String sourceType)
    {
        // Returns null for a source type with no registered module. Callers decide what that
        // means.
        return getCachedModulesMap().get(sourceType);
    }
    
    /**
     * Get the cached modules map
     * @return Map of id-Discoverable Module
     */
    private Map<String,DiscoverableModule> getCachedModulesMap()
    {
        // The factory map is fetched whenever the field is still null and is kept for the life of
        // this instance.
        if (_supportedModulesMap == null)
        {
             _supportedModulesMap = DiscoverableModuleFactory.Default.getModulesMap();
        }
        return _supportedModulesMap;
    }

    private NotificationItem createNotificationItem(SchedulableItem scheduledItem)
    {
        // Common fields come first, and then the type and the three dates from the scheduled item.
        NotificationItem item = populateCommonAttributes(scheduledItem);
        item.setType(NotificationItem.Type.SCHEDULED);
        item.setStartDate(scheduledItem.getStartDate());
        item.setDueDate(scheduledItem.getDueDate());
        item.setEndDate(scheduledItem.getEndDate());
        
        return item;
    }

    private NotificationItem createNotificationItem(AvailableItem availableItem, NotificationActors senders, NotificationActors receivers)
    {

        NotificationItem item = null;
        item = populateCommonAttributes(availableItem);
        item.setType(NotificationItem.Type.AVAILABLE);
        item.setEndDate(availableItem.getEndDate());
                        
        // without explicit senders the default sender status is NEUTER
        item.setDefaultSenderStatus(senders != null ? senders.getInitialStatus() : NotificationItemRecipient.Status.NEUTER);
        // No null fallback exists for receivers, unlike senders above, so a null receivers
        // argument throws here.
        item.setDefaultReceiverStatus(receivers.getInitialStatus());

        return item;
    }

    private NotificationItem populateCommonAttributes(DiscoverableItem discoverableItem)
    {
        final Id courseId = discoverableItem.getCourseId();
        final String title = discoverableItem.getTitle();
        final Id ownerUserId = discoverableItem.getOriginatorUserId();
        
        // The originator becomes the owner, and the creation date is the current time.
        NotificationItem item = new NotificationItem(courseId,title,ownerUserId, discoverableItem.getSourceId(),
                                  discoverableItem.getContentId(), new GregorianCalendar(), discoverableItem.isImportant());
        // Override and replace flags are copied as given. processUpdateRequest later compares
        // override settings against the discoverable.
        item.setOverrideSettings(discoverableItem.getOverrideSettings());
        item.setCanReplace(discoverableItem.getCanReplace());
        
        return item;
    }
    
    /**
     * (non-Javadoc)
     * @see blackboard.platform.nautilus.service.DiscoveryManager#removeItem(blackboard.platform.nautilus.SourceId)
     */
    @Override
    public void removeItem(SourceId sourceId)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeItem.  Removing item with Id: " + sourceId);

        // Removes only the item's own event type, because allEventTypes is false.
        removeItem(sourceId, false);
    }
    
    /**
     * (non-Javadoc)
     * @see blackboard.platform.nautilus.service.DiscoveryManager#removeItem(blackboard.platform.nautilus.SourceId, boolean)
     */
    @Override
    public void removeItem(SourceId sourceId, boolean allEventTypes)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeItem.  Removing item with Id: " + sourceId + " and allEventTypes = "+allEventTypes);
        // Calls the store directly with no error wrapping, so store exceptions reach the caller
        // unchanged.
        _notificationManager.removeNotification(sourceId, allEventTypes);
    }
    
    @Override
    public void removeAllNotifications(String forParentId,String sourceType)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeAllNotifications.  Removing all notifications with parent Id: "+
                                forParentId);
        // Logs only the parent id, while the removal uses both the parent id and the source type.
        _notificationManager.removeAllNotifications(forParentId,sourceType);
    }

    /**
     * Always throws. An existing NotificationException is rethrown as is, so the first message key
     * wins when handlers nest. Any other exception is wrapped with the localized text for the
     * given key.
     */
    private void handleError(Exception e, String messageKey)
    {
        if  (e instanceof NotificationException)
        {
            NautilusToolbox.logError("Throwing NotificationException with message key: "+messageKey, e);
            throw (NotificationException)e;
        }
        else
        {
            NautilusToolbox.logError("Throwing error with message key: "+messageKey, e);
            throw new NotificationException(getLocalizedString(messageKey),e);
        }
    }

    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#updateCourseContentId(blackboard.persist.Id, blackboard.persist.Id, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void updateCourseContentId(final Id oldContentId, final Id newContentId,
                                      final String newSourceType, final String eventUrl, final String title)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateCourseContentId.  Updating course content Id from: " + oldContentId + " to new Id: " + newContentId);
        try
        {   
            String newSrcType = null;
            // A source type that no module supports is passed on as null instead of being
            // rejected.
            if(getSourceTypes().contains(newSourceType))
            {
                newSrcType = newSourceType;
            }
                        
            _notificationManager.updateCourseContentId(oldContentId, newContentId, newSrcType, eventUrl, title);
            
        }
        catch (Exception e)
        {
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }
    
    /**
     * (non-Javadoc)
     * @see blackboard.platform.nautilus.service.DiscoveryManager#updateNotificationBySourceTool(blackboard.platform.nautilus.SimpleNotificationItem, blackboard.platform.nautilus.SimpleNotificationItem, blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo)
     */
    @Override
    public boolean updateNotificationBySourceTool(final SimpleNotificationItem oldItem, final SimpleNotificationItem newItem, final GradableItemInfo gradableItemInfo)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateNotificationBySourceTool.  Updating notification: "+oldItem+" to: "+newItem);
        boolean updated = false;
        // A null new item returns false without consulting any module.
        if (newItem != null)
        {
            // Resolves to an empty string when no module supports the gradable item's tool. Then
            // no key matches and the result stays false.
            final String itemSourceType = getSourceTypeForScoreProvider(gradableItemInfo);
            for(String sourceType : getSourceTypes())
            {
            	// Module map keys are unique, so at most one module is called. The result becomes
            	// true whenever a module matched, whatever that module did.
            	if(sourceType.equals(itemSourceType))
            	{
            		final DiscoverableModule tool = getDiscoverableModule(sourceType);

                    tool.updateNotification(oldItem,newItem);
                    updated = true;
            	}            
            }
        }
        return updated;
    }

    /**
     * (non-Javadoc)
     * @see blackboard.platform.nautilus.service.DiscoveryManager#addOrResetRecipientStatus(blackboard.platform.nautilus.DiscoverableItem, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy)
     */
    @Override
    public void addOrResetRecipientStatus(final DiscoverableItem discoverable, final NotificationActors senders, 
                                   final NotificationActors receivers, final RecipientDeletionPolicy policy)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addOrResetRecipientStatus.  Adding/Resetting recipient status on item: " + discoverable + " for receivers: " + receivers);
        try
        {
            // A null discoverable or source id makes the call a no-op.
            if (discoverable != null)
            {
                final SourceId sourceId = discoverable.getSourceId();

                if  (sourceId != null)
                {
                    final NotificationItem item = _notificationManager.getNotification(sourceId, false);

                    if  (item != null)
                    {
                        final Status updatedStatus = Status.UNPROCESSED;
                        
                        // The whole item is set back to UNPROCESSED before receivers are added
                        // with that same status, so delivery runs again for existing and new
                        // receivers.
                        _notificationManager.updateStatus(item.getId(), updatedStatus, true);
                        _notificationManager.addActors(receivers, updatedStatus, item, NotificationItemRecipient.Type.RECEIVER, null);                        
                    }
                    else
                    {
                        //Tell processAddRequest the item does not exist yet.
                        ContextManagerFactory.getInstance().getContext().setAttribute(
                                        CONTEXT_PREFIX_NOTIFICATION_ITEM + sourceId.toString(),
                                        (Supplier<NotificationItem>) () -> null);
                        
                        // Goes through the public add methods, so validation runs. The null
                        // supplier stored just above makes processAddRequest skip its own lookup
                        // and treat the item as new.
                        addDiscoverableItem(discoverable, senders, receivers, policy);
                    }
                }
            }
        }
        catch (Exception e)
        {
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }

    private void addDiscoverableItem(DiscoverableItem discoverable, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addDiscoverableItem.  Adding discoverable item " + discoverable);
        // Discoverables that are neither SchedulableItem nor AvailableItem are ignored.
        if (discoverable instanceof SchedulableItem)
        {
            addScheduledNotification((SchedulableItem) discoverable, senders, receivers, recipientDeletionPolicy);
        }
        else if (discoverable instanceof AvailableItem)
        {
            addAvailableNotification((AvailableItem) discoverable, senders, receivers, recipientDeletionPolicy);
        }
    }

    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeByParentAndSourceType(blackboard.persist.Id, java.lang.String)
     */
    @Override
    public void removeByParentAndSourceType(Id parentId, String sourceType)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentAndSourceType.  Removing by parent: " + BaseSourceId.getIdAndDataType(parentId) + " and source type: " + sourceType);
        try
        {
            // The parent id is converted to its id-and-data-type string form before the store
            // call.
            _notificationManager.removeByParentAndSourceType(BaseSourceId.getIdAndDataType(parentId), sourceType);
        }
        catch(PersistenceRuntimeException pre)
        {
            // A missing key makes removal a no-op. Other persistence errors are rethrown
            // unwrapped, and non-persistence exceptions propagate as they are.
            if (!pre.getIsKeyNotFoundException())
            {
                throw pre;
            }
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeByParentPk1AndSourcePk1(blackboard.persist.Id, blackboard.persist.Id)
     */
    @Override
    public void removeByParentPk1AndSourcePk1(Id parentId, Id sourceId)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentPk1AndSourcePk1.  Removing by parent: " + BaseSourceId.getIdAndDataType(parentId) + " and source id: " + BaseSourceId.getIdAndDataType(sourceId));
        try
        {
            _notificationManager.removeByParentPk1AndSourcePk1(BaseSourceId.getIdAndDataType(parentId), BaseSourceId.getIdAndDataType(sourceId));
        }
        catch(PersistenceRuntimeException pre)
        {
            if (!pre.getIsKeyNotFoundException())
            {
                throw pre;
            }
        }
    }

    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeByParentAndSourceType(java.util.Set, java.lang.String)
     */
    @Override
    public void removeByParentAndSourceType(final Set<Id> parentIdSet, final String sourceType)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentAndSourceType.  Removing by parent ids: " + parentIdSet + " and source type: " + sourceType);
        try
        {
            // Unlike the single-id variants, every failure here, including key-not-found, is
            // wrapped as a NotificationException with the delete key.
            _notificationManager.removeByParentAndSourceType(parentIdSet, sourceType);
        }
        catch (Exception e)
        {
            handleError(e, DELETE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeBySourceAndSourceType(java.util.Set, java.lang.String)
     */
    @Override
    public void removeBySourceAndSourceType(final Set<Id> sourcePk1Set, final String sourceType)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeBySourceAndSourceType.  Removing by source ids: " + sourcePk1Set + " and source type: " + sourceType);
        try
        {
            // Same wrapping as the parent-set removal: all failures become a
            // NotificationException.
            _notificationManager.removeBySourceAndSourceType(sourcePk1Set, sourceType);
        }
        catch (Exception e)
        {
            handleError(e, DELETE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeBySourcePk1AndSourceType(blackboard.persist.Id, java.lang.String)
     */
    @Override
    public void removeBySourcePk1AndSourceType(Id sourcePk1, String sourceType)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeBySourcePk1AndSourceType. Removing by source: " + BaseSourceId.getIdAndDataType(sourcePk1) + " and source type: " + sourceType);
        try
        {
            // The source pk1 is converted to its id-and-data-type string form, and a missing key
            // is treated as nothing to remove.
            _notificationManager.removeBySourcePk1AndSourceType(BaseSourceId.getIdAndDataType(sourcePk1), sourceType);
        }
        catch(PersistenceRuntimeException pre)
        {
            if (!pre.getIsKeyNotFoundException())
            {
                throw pre;
            }
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeBySourcePk1AndSourceTypeAndOwnerId(blackboard.persist.Id, java.lang.String, blackboard.persist.Id)
     */
    @Override
    public void removeBySourcePk1AndSourceTypeAndOwnerId(Id sourcePk1, String sourceType, Id ownerId)
    {
        // ownerId must not be null, because the log line below calls toExternalString on it before
        // the removal.
        final String sourceIdString = BaseSourceId.getIdAndDataType(sourcePk1);
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeBySourcePk1AndSourceTypeAndOwnerId. Removing by source: " + sourceIdString + ", source type: " + sourceType + ", and owner id: " + ownerId.toExternalString());
        try
        {
            _notificationManager.removeBySourcePk1AndSourceTypeAndOwnerId(sourceIdString, sourceType, ownerId);
        }
        catch(PersistenceRuntimeException pre)
        {
            if (!pre.getIsKeyNotFoundException())
            {
                throw pre;
            }
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeByParentAndSourceTypeAndEventType(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override 
    public void removeByParentAndSourceTypeAndEventType(final String parentId, final String sourceType, final String eventType)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentAndSourceTypeAndEventType.  Removing by parent: " + parentId + ", source type: " + sourceType + " and event type: " + eventType);
        try
        {
            // Uses the given parent id string directly, without the id-and-data-type conversion
            // the Id-based variants apply.
            _notificationManager.removeByParentAndSourceTypeAndEventType(parentId, sourceType, eventType);
        }
        catch(PersistenceRuntimeException pre)
        {
            if (!pre.getIsKeyNotFoundException())
            {
                throw pre;
            }
        }
    }
    
    /**
     * 
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#getSourceTypeByOutcomeDefinitionCategory(java.lang.String)
     */
    @Override
    public String getSourceTypeByOutcomeDefinitionCategory(final String outcomeDefintionCategory)
    {
        // Returns an empty string when the category is empty or no module claims it. When several
        // modules claim it, the first one in the map's iteration order wins.
        String srcType = "";
        if(StringUtil.notEmpty(outcomeDefintionCategory))
        {
            for(String sourceType : getSourceTypes())
            {
                final DiscoverableModule tool = getDiscoverableModule(sourceType);
                
                if(tool.isOutcomeDefinitionCategory(outcomeDefintionCategory))
                {
                    srcType = sourceType;
                    break;
                }
            }
        }
        
        return srcType;

    }

    /**
     * 
     * Replaces the recipients
     * @see blackboard.platform.nautilus.service.DiscoveryManager#updateRecipients(blackboard.platform.nautilus.SourceId, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy)
     */
    @Override
    public void updateRecipients(SourceId sourceId, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy deletionPolicy)
    {
        // Uses RoleModifyPolicy.NONE, which is the same default the scheduled update overload
        // applies.
        updateRecipients(sourceId, senders, receivers, deletionPolicy, RoleModifyPolicy.NONE);
    }
    
    
    /**
     * 
     * Replaces recipients with specified role modification policy
     * @see blackboard.platform.nautilus.service.DiscoveryManager#updateRecipients(blackboard.platform.nautilus.SourceId, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy, blackboard.platform.nautilus.DiscoverableItem.RoleModifyPolicy)
     */
    @Override
    public void updateRecipients(SourceId sourceId, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy, RoleModifyPolicy roleModifyPolicy)
    {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateRecipients.  Updating recipients on source Id: " + sourceId);
        NotificationItem notificationItem = null;
        // When no item is stored for the source id, nothing is queued.
        notificationItem = _notificationManager.getNotification(sourceId, false);

        if (notificationItem != null)
        {
            NotificationItemComposite composite = new NotificationItemComposite(
                            notificationItem, senders, receivers,
                            recipientDeletionPolicy, roleModifyPolicy);
            composite.setNotificationItem(notificationItem);
            // REPLACE queues a full replacement of the actors as pending data instead of changing
            // recipients right away.
            composite.setActorOperation(ActorOperation.REPLACE);
            
            _notificationManager.addPendingData(composite);
        }
    }
    /**
     * <br/>To delegate to the source tool that supports this notification type in order to allow resending of new notifications at their discretion.
     * 
     * @see blackboard.platform.nautilus.service.DiscoveryManager#resendNewNotification(blackboard.platform.nautilus.SimpleNotificationItem, blackboard.platform.nautilus.NotificationActors, blackboard.platform.nautilus.NotificationActors, java.lang.String)
     */
    @Override
    public void resendNewNotification(
                    SimpleNotificationItem notificationItem,
                    NotificationActors senders, 
                    NotificationActors receivers,
                    String sourceTypeOfParent)
    {
        NautilusToolbox.assertNotNull(notificationItem, "notificationItem");
        // At least one of senders and receivers must be given, and the parent source type must not
        // be empty.
        NautilusToolbox.assertParam((senders != null || receivers != null), "actors", "Invalid actors");
        NautilusToolbox.assertParam(StringUtil.notEmpty(sourceTypeOfParent), "sourceTypeOfParent", "Invalid source type");
        
        // An unknown source type is only logged. The caller gets no exception.
        final DiscoverableModule module = getDiscoverableModule(sourceTypeOfParent);
        if (module != null)
        {
            module.resendNewNotification(notificationItem, senders, receivers);
        }
        else
        {
            NautilusToolbox.logError("Failed to call resendNewNotification because no modules were found based on specified source type", null);
        }
           
    }
    
    @Override
    public void addOrAppendActors(final DiscoverableItem discoverableItem,
                                  final NotificationActors senders,
                                  final NotificationActors receivers,
                                  final RecipientDeletionPolicy recipientDeletionPolicy,
                                  final boolean resendIfRecipientExists)
    {
        try
        {
            // A null discoverable or source id makes the call a no-op.
            if(discoverableItem != null)
            {
                final SourceId sourceId = discoverableItem.getSourceId();
                
                if(sourceId != null)
                {
                    //Check NotificationItem with SourceId.
                    final NotificationItem existingItem = _notificationManager.getNotification(discoverableItem.getSourceId(), false); 
                    
                    //If NotificationItem exists, add or append the actors to it.
                    if(existingItem != null)
                    {
                        // Validation runs only on this path. The add methods below run their own
                        // validation.
                        if (checkValidAddItemRequest(discoverableItem))
                        {
                            processAddOrAppendActors(existingItem, discoverableItem, senders, receivers, recipientDeletionPolicy, resendIfRecipientExists);
                        }
                    }
                    //If NotificationItem does not exist, process as new add.     
                    else
                    {
                        // A missing stored item is handled as a fresh add. Types other than
                        // SchedulableItem and AvailableItem are ignored.
                        if (discoverableItem instanceof SchedulableItem)    
                        {    
                            addScheduledNotification((SchedulableItem) discoverableItem, senders, receivers, recipientDeletionPolicy);
                        }
                        
                        else if (discoverableItem instanceof AvailableItem)
                        {
                            addAvailableNotification((AvailableItem) discoverableItem, senders, receivers, recipientDeletionPolicy);
                        }
                        
                    }
                    
                
                }
                
            }
        }
        catch (Exception e)
        {
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }
    
    private void processAddOrAppendActors(final NotificationItem item,
                                          final DiscoverableItem discoverable,
                                          final NotificationActors senders, 
                                          final NotificationActors receivers,
                                          final RecipientDeletionPolicy recipientDeletionPolicy,
                                          final boolean resendIfRecipientExists)
    {
        
        final NotificationItemComposite composite = getNotificationItemComposite(item, discoverable, senders, receivers, recipientDeletionPolicy);
        
        // A deletion policy of NONE uses ADD_NEW. Any other policy, including null, appends to the
        // existing actors.
        if (RecipientDeletionPolicy.NONE.equals(recipientDeletionPolicy))
        {
            composite.setActorOperation(ActorOperation.ADD_NEW);
        }
        else
        {
            composite.setActorOperation(ActorOperation.APPEND);
        }
        
        // The resend flag goes to the store together with the queued actors.
        _notificationManager.addPendingData(composite, resendIfRecipientExists);
        
    }

    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#deleteOverridenRecipients(blackboard.platform.nautilus.SourceId, java.util.Set, java.util.Set, blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy)
     */
    @Override 
    public void deleteOverridenRecipients(final SourceId sourceId, final Set<Id> senderUserIds,
                                          final Set<Id> receiverUserIds, final RecipientDeletionPolicy replacementPolicy)
    {
        try
        {
            // Every failure is wrapped through handleError with the update message key.
            _notificationManager.deleteOverridenRecipients(sourceId, senderUserIds, receiverUserIds, replacementPolicy);
        }
        catch (Exception e)
        {
            handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
        }
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeRecipientsBySourceIdAndUserId(blackboard.platform.nautilus.SourceId, blackboard.persist.Id, java.lang.Boolean)
     */
    @Override 
    public void removeRecipientsBySourceIdAndUserId(final SourceId sourceId, final Id userId, final Boolean isNotificationImportant)
    {
        // Calls the store directly with no error wrapping or logging.
        _notificationManager.removeRecipientsBySourceIdAndUserId(sourceId, userId, isNotificationImportant);
    }
    
    
    /**
     * 
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#initiateNotificationBlitz(blackboard.platform.nautilus.internal.NautilusBlitzConfig)
     */
    @Override 
    public void initiateNotificationBlitz(final NautilusBlitzConfig blitzConfig) throws Exception
    {
        NautilusToolbox.assertNotNull(blitzConfig, "NautilusBlitzConfig");
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: initiateNotificationBlitz.  Preparing to schedule " + blitzConfig.getSourceName() + " Blitz.");
        boolean doBlitz = true;
        Course course = null;
        // The course check is skipped when the config has no course id or the blitz type is
        // ENROLLMENT. The enrollment blitz checks each of its courses itself.
        if(StringUtil.notEmpty(blitzConfig.getCourseId()) && (!blitzConfig.getBlitzDataType().equals(InternalDiscoveryManager.BlitzDataType.ENROLLMENT.getName())))
        {
            Id courseId = Id.generateId(Course.DATA_TYPE, blitzConfig.getCourseId());
            
            try
            {
                course = _courseManager.getCourse(courseId);
                // Uses the live availability flag, where processAddRequest uses the cached one.
                doBlitz = (course.getIsAvailable() && !course.isClosed());
            }
            catch (KeyNotFoundException e)
            {
                // A course id that does not exist cancels the blitz instead of failing.
                doBlitz = false;
            }
            
            if(!doBlitz)
            {
                // When the course could not be loaded, its external id string appears in the log
                // in place of the course's own id.
                final String courseIdStr = (null == course)? courseId.toExternalString(): course.getCourseId();
                NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: initiateNotificationBlitz.  Terminate processing for " + blitzConfig.getSourceName() + " Notifications because the course: "+ courseIdStr + " is either unavailable or closed.");
            }
        }
        if(doBlitz)
        {
            // Only schedules the work. processNotificationBlitz does the processing later.
            NautilusQueueScheduler.scheduleBlitz(blitzConfig);
        }
        
    }
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#processNotificationBlitz(blackboard.platform.nautilus.internal.NautilusBlitzConfig)
     */
    @Override 
    public void processNotificationBlitz(final NautilusBlitzConfig config) throws Exception
    {
        // Runs the work with this class's own permissions. Checked exceptions reach the caller
        // wrapped in a PrivilegedActionException, while runtime exceptions propagate unwrapped.
        AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> 
        {
            privilegedProcessNotificationBlitz(config);  
            return null;
        });
    }
    
    private void privilegedProcessNotificationBlitz(final NautilusBlitzConfig config) throws Exception
    {
        NautilusToolbox.assertNotNull(config,"NautilusBlitzConfig");
        // The config must name at least one course and a blitz data type. A name that fromName
        // does not map fails the null assertion below.
        NautilusToolbox.assertParam(StringUtil.notEmpty(config.getAllCourseIds()),"courseId(s)","Invalid course id(s)");
        NautilusToolbox.assertParam(StringUtil.notEmpty(config.getBlitzDataType()),"blitzDataType","Invalid blitz data type");
        final BlitzDataType blitzDataType = BlitzDataType.fromName(config.getBlitzDataType());
        NautilusToolbox.assertNotNull(blitzDataType,"BlitzDataType");
        final String taskId = config.getTaskId();
        
        // Items and recipients created by a blitz are marked NOTIFIED, so ordinary processing does
        // not deliver them again. The blitz email covers them instead.
        final Status status = Status.NOTIFIED;
        
        switch (blitzDataType)
        {
            case ENROLLMENT:
                processEnrollmentBlitz(blitzDataType, config, taskId, status);
                break;
            case CONTENT:
            case CONTENT_AND_ENROLLMENT:
                processContentBlitz(blitzDataType, config, taskId, status);
                break;
            // Other blitz types generate nothing, but the email and UUID cleanup below still run.
            default:
                break;
        }
        
        // Runs only when processing did not throw. The email is gathered by task id, the same id
        // that tagged the blitz items as their UUID.
        _distributionManager.postBlitzEmail(taskId,config.getCheckUserSettings());
        
        // Clears the task id that was used as the UUID on items added during this blitz.
        _notificationManager.clearUUID(taskId);
    }
    /**
     * Runs the enrollment blitz for every available, open course of the config that already has notifications.
     */
    private void processEnrollmentBlitz(final BlitzDataType blitzType, final NautilusBlitzConfig config, final String taskId, final Status status)
        throws Exception
    {
        // Accepts only the ENROLLMENT type.
        NautilusToolbox.assertParam(blitzType.equals(BlitzDataType.ENROLLMENT), "blitzType", "Invalid blitzType");
        
        // With notifications disabled nothing is done, yet the caller still posts the blitz email
        // afterwards.
        if(!_notificationManager.isNotificationsEnabled()){ return ; }
        
        boolean isFullBlitz;
        Set<String> courseIdSet = config.getCourseIdsSet();
        
        try
        {
            for(String strCourseId : courseIdSet)
            {
                Id courseId = Id.generateId(Course.DATA_TYPE, strCourseId);
                Course course;
                try
                {
                    // A course id that no longer exists is skipped instead of ending the loop.
                    course = _courseManager.getCourse(courseId);
                }
                catch (KeyNotFoundException e)
                {
                    course = null;
                }
                
                if(course != null && course.getIsAvailable() && !course.isClosed())
                {
                    final Map<String, Map<String, SourceId>> sourceTypeToSourceIdMap = _notificationManager.loadSourceIdsForFirstLevelNotificationsByCourseId(courseId);
                    // A course with no first-level notifications counts as a full blitz and is
                    // skipped here. Only courses that already have notifications get the delta
                    // enrollment step.
                    isFullBlitz = (sourceTypeToSourceIdMap == null || sourceTypeToSourceIdMap.size() == 0);

                    if(!isFullBlitz)
                    {
                        NautilusToolbox.logInfo("Processing Enrollment Blitz for course: "+strCourseId);
                        _notificationManager.deltaEnrollmentBlitz(courseId, taskId, status);
                    }
                }
                else
                {
                    NautilusToolbox.logInfo("Did not processing Enrollment Blitz for course: "+strCourseId+", because the course is unavailable.");
                }
            }
        }
        catch (Exception e)
        {
            NautilusToolbox.logInfo("Error occurred during processing Enrollment Blitz in InternalDiscoveryManager");
            // Logged and rethrown, so one failing course stops the remaining courses as well as
            // the email and the UUID cleanup.
            throw e;
        }
        
        return ;
    }
    
    private void processContentBlitz(final BlitzDataType blitzType, final NautilusBlitzConfig config, final String taskId, final Status status)
        throws Exception        
    {
        // Accepts only CONTENT and CONTENT_AND_ENROLLMENT.
        NautilusToolbox.assertParam((blitzType.equals(BlitzDataType.CONTENT) || (blitzType.equals(BlitzDataType.CONTENT_AND_ENROLLMENT))),"blitzType","Invalid blitzType");
        
        try
        {
            if(!_notificationManager.isNotificationsEnabled()){ return ; }
            Id courseId = Id.generateId(Course.DATA_TYPE, config.getCourseId());
            
            // Unlike the enrollment blitz, a missing course is not caught here. It is logged below
            // and rethrown.
            Course course = _courseManager.getCourse(courseId);
            
            if(course.getIsAvailable() && !course.isClosed())
            {
                NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: processContentBlitz. Starting Content blitz for course with id: " + config.getCourseId());
                boolean isFullBlitz;
                // Keys are source types, and each inner map's keys are the source ids that already
                // have notifications. The map is used without a null check.
                final Map<String, Map<String, SourceId>> sourceTypeToSourceIdMap = _notificationManager.loadSourceIdsForFirstLevelNotificationsByCourseId(courseId);
                boolean isOnlyCourseAvailable = sourceTypeToSourceIdMap.size() == 1 && sourceTypeToSourceIdMap.containsKey("CR");
                // Example: an empty map gives a full blitz with isOnlyCourseAvailable false. A map
                // whose only key is "CR" is full with the flag true. A map with "CR" and one other
                // key is not full.
                isFullBlitz = (sourceTypeToSourceIdMap.size() == 0 || isOnlyCourseAvailable);
                
                // Runs delta enrollment for CONTENT_AND_ENROLLMENT unless the course had no
                // notifications at all. In the cases above it is skipped only for the empty map.
                if (blitzType.equals(BlitzDataType.CONTENT_AND_ENROLLMENT) && (!isFullBlitz || isOnlyCourseAvailable))
                {
                    _notificationManager.deltaEnrollmentBlitz(courseId, taskId, status);   
                }
    
                // Iterates the factory's module collection directly rather than the cached map in
                // this instance.
                final Collection<DiscoverableModule> availableModules = DiscoverableModuleFactory.Default.getModules();  
                
                for(DiscoverableModule module: availableModules)
                {
                    Map<String, SourceId> existingNotifications = sourceTypeToSourceIdMap.get(module.getSourceInfo().getType());
                    // Source ids already notified for this module's type are excluded, so the
                    // module only generates missing notifications. When there are none, the shared
                    // empty set is passed.
                    final Set<String> excludeNotifications = ((existingNotifications != null) && (existingNotifications.size() != 0))? 
                                                       existingNotifications.keySet() : DiscoveryManagerImpl.EMPTY_NOTIFICATION_EXCLUSIONS;
                    // VIRGIN is used for a full blitz and MIDSTREAM when some notifications
                    // already exist.
                    StartupType startupType = isFullBlitz? StartupType.VIRGIN : StartupType.MIDSTREAM;
                    final List<NotificationRegistrationInfo> notifications = module.generateStartupNotifications(courseId, startupType, excludeNotifications);
                    
                    if((notifications != null) && (notifications.size() > 0))
                    {
                        for(NotificationRegistrationInfo info: notifications)
                        {   
                            final DiscoverableItem discoverable = info.getNotification();   
                            final NotificationItem item;
                            
                            // Every item that is not an AvailableItem is cast to SchedulableItem.
                            if  (discoverable instanceof AvailableItem)
                            {
                                item = createNotificationItem((AvailableItem)discoverable,info.getSenders(),info.getReceivers());
                            }
                            else
                            {
                                item = createNotificationItem((SchedulableItem)discoverable);
                            }
                            
                            // These items go straight to processAddRequest without
                            // checkValidAddItemRequest. The task id becomes the UUID and the
                            // status override is NOTIFIED, and a failure on one item is only
                            // logged there.
                            processAddRequest(item, discoverable, info.getSenders(), info.getReceivers(), RecipientDeletionPolicy.NONE,taskId,status);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Logged with the course id and rethrown, so the caller skips the email and the UUID
            // cleanup.
            NautilusToolbox.logError("Error occurred during processing Content Blitz in InternalDiscoveryManager for course: "+config.getCourseId(),e);
            throw e;
        }
    }

    /**
     *  @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#checkIfUserReallyCares(blackboard.persist.Id,blackboard.platform.nautilus.internal.ExtendedNotificationItem)
     */
    @Override
    public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item)
    {
        // When no module handles the source type, the user counts as caring, so the default is to
        // deliver.
        final DiscoverableModule dm = getDiscoverableModule(item.getSourceType());
        if  (dm != null)
        {
            return dm.checkIfUserReallyCares(userId, item);
        }
        return true;
    }
    
    /**
     *  @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#checkIfToolAllowsViewing(blackboard.persist.Id,blackboard.platform.nautilus.internal.ExtendedNotificationItem)
     */
    @Override
    public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item)
    {
        // Without a module for the source type, viewing is allowed by default.
        final DiscoverableModule dm = getDiscoverableModule(item.getSourceType());
        if  (dm != null)
        {
            return dm.checkIfToolAllowsViewing(userId, item);
        }
        return true;
    }
    
    /**
     * @see blackboard.platform.nautilus.service.DiscoveryManager#getSelectiveRecipients(blackboard.persist.Id, blackboard.platform.nautilus.internal.NotificationItem)
     */
    @Override
    public List<Id> getSelectiveRecipients(Id userId, NotificationItem item)
    {
        // Returns null, not an empty list, when no module handles the source type.
        final DiscoverableModule dm = getDiscoverableModule(item.getSourceType());
        if  (dm != null)
        {
            return dm.getSelectiveRecipients(userId, item);
        }
        return null;
    }
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#getSourceTypeForScoreProvider(blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo)
     */
    @Override
    public String getSourceTypeForScoreProvider(GradableItemInfo item)
    {
        String sourceType = "";
        
        // A null item or an empty score provider handle gives an empty source type.
        if (item != null && StringUtil.notEmpty(item.getScoreProviderHandle()))
        {
            Map<String,DiscoverableModule> moduleMap = getCachedModulesMap();
            Map.Entry<String, DiscoverableModule> entry;
            
            for (Iterator<Map.Entry<String, DiscoverableModule>> i = moduleMap.entrySet().iterator();i.hasNext();)
            {
                entry = i.next();
                // The first module in the map's iteration order that supports the linked tool
                // decides the source type.
                if (entry.getValue().supportsLinkedTool(item))
                {
                    sourceType = entry.getKey();
                    break;
                }
            }
        }
        
        return sourceType;
    }    
    
    
    /**
     * @see blackboard.platform.nautilus.service.internal.InternalDiscoveryManager#removeRecipientsByParentIdSourceTypeAndUserId(blackboard.persist.Id, java.lang.String, blackboard.persist.Id, boolean)
     */
    @Override
    public void removeRecipientsByParentIdSourceTypeAndUserId(Id parentId, String sourceType, Id userId, boolean isNotificationImportant)
    {
        // userId must not be null, because toExternalString is called on it for the log before the
        // removal.
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeRecipientsByParentIdSourceTypeAndUserId.  Removing by parent: " + BaseSourceId.getIdAndDataType(parentId) + ", source type: "+sourceType+", and user id: " + userId.toExternalString());
        _notificationManager.removeRecipientsByParentIdSourceTypeAndUserId(BaseSourceId.getIdAndDataType(parentId), sourceType, userId, isNotificationImportant);
    }
    
}
