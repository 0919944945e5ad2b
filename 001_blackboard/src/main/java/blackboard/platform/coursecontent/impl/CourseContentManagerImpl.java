/*
 * Handles course content for the current request: deciding whether a user may read an item,
 * loading items and their children, deleting items together with their gradebook columns and
 * attempt files, renumbering sibling positions, posting access tracking events, updating view
 * modes, attaching content-system files as ContentFile records, and saving items after course and
 * entitlement checks. The class holds no state; each method fetches loader, persister and manager
 * singletons when it runs. Reads go through getContentIfContextUserIsAllowedToSeeIt, which loads
 * the item, runs isAllowedReadonlyContentAccess (which uses getIsFullPathAvailable) and then
 * trackContent. Attachments go from copyFileToContentSystem to createContentFile or
 * updateContentFile. saveContent persists the item and then fixes sibling positions through the
 * renumbering helpers or the persister's reposition.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.ContentFileDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sf.json.JSONObject;

/**
 * Each loader, persister and manager is fetched inside the method that uses it, so instances of
 * this class carry no fields and callers share nothing through them.
 */
public class CourseContentManagerImpl implements CourseContentManager {
    /**
     * Determines whether the specified content in the specified course is accessible by the specified person.
     */
    @Override
    public boolean isAllowedReadonlyContentAccess(final Course course, Content content, User user,
            CourseMembership membership, boolean bNoEnroll) throws PersistenceException {
        // A user with the designer-view entitlement in this course is allowed at once, before
        // course availability, guest, observer or release-rule checks are made.
        if (CourseEntitlement.VIEW_COURSE_CONTENT_DESIGNER.isEntitledInCourse(course.getId())) {
            return true;
        }

        // Computed for the caller before any substitution; later, for observers, user is replaced
        // by the observed user, but this flag keeps describing the original caller.
        boolean observer = ObserverUtil.isObserver(user);

        // An unavailable course denies every non-designer, whatever the content flags say.
        if (!CourseUtil.isCourseAvailable(course)) {
            return false;
        }

        // The item must be available and must not be sample content; anything else falls through
        // to the final else and is denied.
        if (content.getIsAvailable() && !content.getIsSampleContent()) {
            //check if folder/content's CourseToc is hidden
            final CourseToc c_toc = content.getCourseToc();
            // The menu entry (CourseToc) the item belongs to must be enabled; the code reads it
            // without a null check, so the content is expected to carry its toc.
            if (!c_toc.getIsEnabled()) {
                return false;
            }

            // determine whether user is a guest
            boolean isGuest = GuestUtil.isGuest(user, membership);

            // if so, make sure course, content and toc guest flags are enabled.
            if (isGuest) {
                // A guest needs the guest flag set at all three levels: course, content and menu
                // entry. Missing any one of them denies access.
                if (!course.getAllowGuests() || !content.getAllowGuests()) {
                    return false;
                }
                if (!c_toc.getAllowGuests()) {
                    return false;
                }
            }

            // do the same if user is observer
            if (observer) {
                // Observers need the observer flag at each level, and when bNoEnroll is true they
                // also need the guest flag there. Example: a course that allows observers but not
                // guests, with bNoEnroll true, is denied here.
                if (!course.getAllowObservers() || (bNoEnroll && !course.getAllowGuests())) {
                    return false;
                }
                if (!content.getAllowObservers() || (bNoEnroll && !content.getAllowGuests())) {
                    return false;
                }
                if (!c_toc.getAllowObservers() || (bNoEnroll && !c_toc.getAllowGuests())) {
                    return false;
                }
                // Only the first observed user in the returned list is considered; an observer who
                // is currently observing nobody is denied.
                List<User> users = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(user);
                if (users.isEmpty()) {
                    return false;
                }
                // continue the checks as the first observed user
                user = users.get(0);

                try {
                    // The observed user's enrollment must be available and have RowStatus 0.
                    // KeyNotFoundException, meaning no enrollment exists, is caught below and
                    // denies access.
                    membership =
                            CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(course.getId(),
                                    user.getId());
                    if (!membership.getIsAvailable() ||
                            membership.getBbAttributes().getInteger("RowStatus").intValue() != 0) {
                        return false;
                    }
                } catch (KeyNotFoundException kne) {
                    // couldn't find an enrollment, so no access.
                    return false;
                }
            }

            // ensure the tool associated with the content is available to the user
            if (!CourseNavigationUtil.isAssociatedToolAvailable(course, user, membership, content, isGuest, observer)) {
                return false;
            }

            Id parentContentId = content.getParentId();
            // Evaluates the release rules for every item from the root folder down to this item,
            // for the user id in effect (the observed user for observers).
            boolean fullPathAvailable = getIsFullPathAvailable(content, user.getId());

            if (!fullPathAvailable) {
                boolean isPartiallyVisible = content.getIsPartiallyVisible();
                // deny access unless the content is partially visible, top level, or the user may modify content
                if (!isPartiallyVisible && Id.isValid(parentContentId)
                        && !SecurityUtil.userHasEntitlement(CourseEntitlement.MODIFY_COURSE_CONTENT.getEntitlementUid())) {
                    return false;
                }

                if (isPartiallyVisible) {
                    // This mutates the caller's Content object, so a later
                    // isApplyPartialVisibilityRules call on the same object returns true for
                    // non-designers.
                    content.setVisibility(Content.ContentVisibility.PARTIALLY_VISIBLE);

                }
            }

            // Reached only after every check passed. Observers always have a membership at this
            // point; a non-guest with no enrollment is denied.
            return ((membership != null) || isGuest || observer);
        } else {
            return false;
        }


    }

    /**
     * Walks the item's ancestors and the item itself and returns false at the first one whose
     * content status does not pass its rule. A missing or disabled menu entry returns false
     * without looking at any rules.
     */
    private boolean getIsFullPathAvailable(Content content, Id userId) {
        CourseToc contentCourseToc = content.getCourseToc();
        if ((contentCourseToc == null) || !contentCourseToc.getIsEnabled()) {
            return false;
        }

        // The ancestors are copied into a new list so that appending the item itself leaves the
        // item's own ancestor list unchanged.
        List<Content> lParentContent = new LinkedList<Content>(content.getAncestors());
        lParentContent.add(content);
        // Load the rules on the content if the rules haven't been loaded.
        if (lParentContent.get(0).getContentStatus() == null) {
            try {
                lParentContent =
                        ContentDbLoader.Default.getInstance().loadPathAndStatus(content.getId(), userId, null);
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        Iterator<Content> iterParentContent = lParentContent.iterator();

        while (iterParentContent.hasNext()) {
            Content parentContent = iterParentContent.next();

            // Each element on the path must carry a status at this point, either from the caller's
            // objects or from the reload above.
            if (!parentContent.getContentStatus().getPassesRule()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean getIsFullPathAvailable(Id contentId, Id userId) throws PersistenceException, KeyNotFoundException {
        final ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
        Content content = loaderContent.loadById(contentId);
        return getIsFullPathAvailable(content, userId);
    }


    /**
     * Check if the partial visibility rules have to be applied. <P>
     * 
     * @param content
     *        the content
     * @return <code>true</Code> when partial visibility rules apply
     */
    @Override
    public boolean isApplyPartialVisibilityRules(Content content, Course course, User user)
            throws PersistenceException, BbSecurityException {
        // True only when the item was marked PARTIALLY_VISIBLE, for example by
        // isAllowedReadonlyContentAccess, and the caller lacks designer view in the course;
        // designers always see the full item.
        if (!Content.ContentVisibility.PARTIALLY_VISIBLE.equals(content.getVisibility())) {
            return false;
        } else if (!CourseEntitlement.VIEW_COURSE_CONTENT_DESIGNER.isEntitledInCourse(course.getId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the associated course content for the given content id.
     *
     * @param contentId The course content id.
     * @return The course content for the content id.
     * @throws PersistenceException - If a problem occurred retrieving the content from the store.
     */
    @Override
    public Content getContent(final Id contentId) throws PersistenceException {
        // Loads regardless of availability; a missing id surfaces as KeyNotFoundException, which
        // removeContent relies on to treat the item as already gone.
        final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        return contentLoader.loadById(contentId);
    }


    @Override
    public Content getContentIfContextUserIsAllowedToSeeIt(final Id contentId,
            final Id courseId, boolean isGuestAllowedToViewContentWithoutEnrollment)
            throws PersistenceException, BbSecurityException, Exception {
        // Returns the item only when the context user may see it, and posts an access event before
        // returning; every refusal, including an unknown or unavailable item, ends in
        // BbSecurityException.
        Content content;
        final Context context = ContextManagerFactory.getInstance().getContext();
        final User user = context.getUser();

        // The entitlement is checked against the requested course id, which may differ from the
        // context course.
        final boolean hasDesignerView = CourseEntitlement.VIEW_COURSE_CONTENT_DESIGNER.isEntitledInCourse(courseId);
        CourseMembership courseMembership = null;
        Course course = null;

        try {
            // When the requested course is the context course, the course and membership cached in
            // the context are reused; otherwise both are loaded from the database for the context
            // user.
            if (context.getCourseId().equals(courseId)) {
                courseMembership = context.getCourseMembership();
                course = context.getCourse();
            } else {
                course = CourseDbLoader.Default.getInstance().loadById(courseId);
                courseMembership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, user.getId());
            }
        } catch (final KeyNotFoundException knfe) {
            // no enrollment or course found; access is decided below
        }

        final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();

        // Designers load the item whatever its availability; everyone else gets it only when it is
        // available, so the loader may hand back null for an unavailable item.
        if (hasDesignerView) {
            content = getContent(contentId);
        } else {
            content = contentLoader.loadByIdAndAvailability(contentId, true);

            // For group content under the UltraAssignment handler, an enrolled user must belong to
            // a group assigned to the item. Users with no membership skip this check and are
            // judged by the read-access rules below.
            if(content != null && courseMembership != null && content.getIsGroupContent() 
                    && ContentHandlerInfo.UltraAssignment == ContentHandlerInfo.fromExternalHandle(content.getContentHandler())
                    && !GroupAssignmentManagerFactory.getInstance().userHasAccessToGroupContent(contentId, courseMembership.getId()))
            {
                throw new BbSecurityException("The user is not enrolled in any group which is associated with this group content \"" + contentId.getExternalString() + "\".");
            }
        }

        if (content != null) {
            // Visibility is reset before the access check, so a PARTIALLY_VISIBLE flag can only
            // come from the current evaluation and not from an earlier use of the object.
            content.setVisibility(Content.ContentVisibility.VISIBLE);
        }

        // The access check is reached through the factory instance rather than this object, so any
        // replacement registered with the factory is the one consulted.
        if (content != null && (hasDesignerView || CourseContentManagerFactory.getInstance().isAllowedReadonlyContentAccess(course, content, user, courseMembership, isGuestAllowedToViewContentWithoutEnrollment))) {

            // An access event is posted only on the success path, after access has been granted.
            trackContent(content, user.getId(), course.getId());

            // Successfully executed the request
            return content;
        } else {
            throw new BbSecurityException("The user is not a designer in the context course, and the user is not allowed access to the Content with ID "
                    + contentId.getExternalString() + " as a non-designer.");
        }
    }

    /**
     * Loads a content item by loading its lineage down to the root.
     *
     * @param contentId - Id of the content item to be loaded.
     * @return Arraylist containing the content item and all available ancestors needed to successfully build a list of breadcrumbs in order
     * starting with the uppermost parent first.
     * @throws PersistenceException - On database failure.
     */
    @Override
    public List<Content> getContents(final Id contentId) throws PersistenceException {
        // The loader returns the item together with its ancestors, ordered from the uppermost
        // parent down, as used for building breadcrumbs.
        final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        return contentLoader.loadListById(contentId);
    }

    @Override
    public String getContentHandler(final Id contentId) {
        // Reads only the handler column with a single query and no Content object; the empty
        // string passed to getFirstString is the value used when no row matches.
        return JdbcQueryHelper.get("select cnthndlr_handle from course_contents where pk1=?")
                .setId(1, contentId)
                .getFirstString("");
    }

    /**
     * Deletes a content item and associated files. Prior to deletion of the content item
     * the corresponding column in the gradebook is transferred to "Grade Center" ownership.
     * 
     * @param contentId - Id of the content item to be deleted.
     * @throws PersistenceException - On DB failure.
     */
    @Override
    public void removeContent(final Id contentId) throws PersistenceException {
        Content content = null;

        try {
            // An item that no longer exists is treated as already removed and the method simply
            // returns.
            content = getContent(contentId);
        } catch (KeyNotFoundException kne) {
            // Nothing to remove
            return;
        }
        // Single-id removal keeps gradebook columns by transferring them to Grade Center ownership
        // rather than deleting them.
        removeContent(content, false);
    }

    /**
     * Deletes a content item and associated files. Prior to deletion of the content item
     * the corresponding column in the gradebook is transferred to "Grade Center" ownership.
     * 
     * @param content - The content object to be deleted.
     * @param deleteGrades - <code>true</code> if grades associated with the content item should be deleted
     *        along with the item, or <code>false</code> if the corresponding column in the gradebook should
     *        be "transferred" to the "Grade Center" ownership.
     * @throws PersistenceException - On DB failure.
     */
    @Override
    public void removeContent(final Content content, final boolean deleteGrades)
            throws PersistenceException {
        // This overload always invalidates the course map cache when the row is deleted.
        removeContent(content, deleteGrades, true);
    }

    /**
     * Removes content and related grade item/attempts
     *
     * @param content content to be removed
     * @param deleteGrades whether delete the grade item/attempts or not
     * @param invalidateCourseMapInCache whether invalidate the course map object.
     */
    @Override
    public void removeContent(final Content content, final boolean deleteGrades, final boolean invalidateCourseMapInCache)
            throws PersistenceException {
        // Steps run in a fixed order: load gradebook items, notify assignment listeners, then
        // either clear attempt files and transfer the columns or delete the columns, remove an
        // auto-created LTI placement, and only then delete the content row. Managers are used
        // without security checks.
        List<GradableItem> gradableItems;
        try {
            gradableItems  = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck()
                    .getGradebookItemsByContentId(content.getId());
        } catch (PersistenceRuntimeException | BbSecurityException e) {
            // A failure while loading the gradebook items aborts before anything is deleted,
            // rethrown as PersistenceException.
            throw new PersistenceException(e);
        }

        if (CollectionUtils.notEmpty(gradableItems)) {
            // Notify assignment listeners of the deletion, using the first gradebook item of the assignment.
            if (ContentHandlerInfo.Assignment.getHandle()
                    .equals(content.getContentHandler())) {
                AssignmentEventManager.Factory.getInstance()
                        .handleAssignmentOperation(AssignmentEventHandler.Operation.DELETE, 
                                                     content,
                                                                         gradableItems.get(0),
                                                                         null,
                                                                         null,
                                                                         content.getIsGroupContent(),
                                                                         false);
            }
            // Keeping grades means every attempt file is removed while the column survives. A
            // group attempt is resolved to its GroupAttempt so the group submission files are
            // cleared; individual attempts have their files removed directly.
            if(!deleteGrades) {
                for (GradableItem gradableItem : gradableItems) {
                    // Delete all attempts for all uploaded files for the gradebook items
                    try {
                        AttemptManager attemptManager = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
                        List<Id> attempts = attemptManager
                                .getAttemptIds(gradableItem.getId(), AttemptManager.AttemptSelectionOption.ALLATTEMPTS,
                                        null, null);
                        for (Id attemptId : attempts) {
                            AttemptDetail attempt = attemptManager.getAttempt(attemptId);
                            if (attempt.isGroupAttempt()) {
                                GroupAttempt ga = GroupAttemptManagerFactory.getInstance().
                                        getGroupAttempt(attempt.getGroupAttemptId());
                                GroupSubmissionManagerFactory.getInstance().clearGroupAttemptFiles(ga, true);
                            } else {
                                attemptManager.removeAttemptFiles(attemptId);
                            }
                        }
                    } catch (Exception e) {
                        // Failures while cleaning files are logged per gradebook item and do not
                        // stop the loop or the removal of the content.
                        LogServiceFactory.getInstance().logError(
                                String.format("Failed to delete content file, gradebookItemId: %s, courseID: %s",
                                        gradableItem.getId(), content.getCourseId()), e);
                    }

                    // Transfer ownership of the gradebook item to the Grade Center
                    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().transferOwnershipToGradeCenter(gradableItem.getId());
    
                }
            } else {
                // Delete the gradebook items
                try {
                    // The loop sits inside the try, so the first failed deletion stops deleting
                    // any remaining items, yet the content itself is still removed below.
                    for (GradableItem gradableItem : gradableItems) {
                        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().deleteGradebookItem(gradableItem.getId());
                    }
                } catch (Exception e) {
                    LogServiceFactory.getInstance().logError("Could not delete a grade center item, deleting the content item and preserving the column", e);
                }
            }
        }

        // delete the auto created Lti placement
        if(content.getContentHandler().startsWith("resource/x-bb-bltiplacement-")){
            String handle = content.getContentHandler().substring("resource/x-bb-bltiplacement-".length());
            try {
                BasicLTIPlacementManager mgr = BasicLTIPlacementManager.Factory.getInstance();
                BasicLTIPlacement ltiPlacement = mgr.loadByHandle(handle);
                if(ltiPlacement.isAutoCreated()){

                    mgr.deleteById(ltiPlacement.getId());
                }
            } catch (KeyNotFoundException knte) {
                LogServiceFactory.getInstance().logError(String.format("%s Content Handler not found", handle), knte);
            }
        }
            // The content row is deleted last, after all gradebook and placement work, passing the
            // caller's cache invalidation flag.
            ContentDbPersister.Default.getInstance().deleteById(content.getId(), null, invalidateCourseMapInCache);

    }

    /**
     * Moves a content item to a new position and invalidates the course map cache.
     *
     * @param itemId      the content id.
     * @param newPosition the new position
     * @param time        the time
     * @throws Exception                       if any database activity fails.
     */
    @Override
    public void repositionCourseContent(final String itemId, final int newPosition, final long time)
            throws ConcurrentModificationException, Exception {

        // Builds a Content id from the external string, loads the item to learn its course,
        // repositions it and invalidates that course's map cache.
        try {
            final ContentDbLoader loader = ContentDbLoader.Default.getInstance();
            final ContentDbPersister persister = ContentDbPersister.Default.getInstance();
            final Content content = loader.loadById(Id.generateId(Content.DATA_TYPE, itemId));
            persister.reposition(content.getId(), newPosition);
            CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());
        } catch (final Exception pe) {
            // A PersistenceException is rethrown as is; every other exception, runtime ones
            // included, is wrapped in PersistenceException.
            if (pe instanceof PersistenceException) {
                throw pe;
            }
            throw new PersistenceException(pe);
        }
    }

    @Override
    public int correctChildrenPositions(Id parentId, Content editingContent)
            throws PersistenceException {
        // Loads the parent's children, moves the editing item into the slot matching its position,
        // and then renumbers all children from 0. Returns the last index written: child count
        // minus one, or -1 with no children.
        List<Content> children = ContentDbLoader.Default.getInstance().
                loadChildren(parentId, false, null);
        swapListValues(editingContent, children);
        return getExpectedPosition(children);
    }

    @Override
    public int correctOriginalParentChildrenPositions(Id originalParentId) throws PersistenceException {
        // No swap is needed here: this closes the gap left in the old parent after a child moved
        // to another parent.
        List<Content> children = ContentDbLoader.Default.getInstance().
                loadChildren(originalParentId, false, null);
        return getExpectedPosition(children);
    }

    /**
     * Renumbers children to 0..n-1 in list order and batches an update only for rows whose stored
     * position differs. Example: positions 0, 2, 3 become 0, 1, 2 with two updates, and 2 is
     * returned. A null list returns -1.
     */
    private int getExpectedPosition(List<Content> children) {
        int expectedPosition = -1;
        if (children != null) {
            JdbcQueryHelper updateQuery = new JdbcQueryHelper("update course_contents SET position = ? "
                    + "WHERE pk1 = ?");
            try {
                for (Content index : children) {
                    // The pre-increment gives the first child the expected position 0.
                    if (index.getPosition() != ++expectedPosition) {
                        index.setPosition(expectedPosition);
                        updateQuery.setInt(1, index.getPosition());
                        updateQuery.setId(2, index.getId());
                        updateQuery.addBatch();
                    }
                }
                // A batch failure is only logged; the in-memory positions have already been
                // changed and the returned value still reflects them.
                updateQuery.executeBatch();
            } catch (Exception exp) {
                LogServiceFactory.getInstance().logError("Failed to reset child position.", exp);
            }
        }
        return expectedPosition;
    }

    /**
     * Swap 2 items in list so the editing content sits at its own position
     *
     * @param editingContent the content being edited
     * @param children the children of its parent
     */
    private void swapListValues(Content editingContent, List<Content> children) {
        // Nothing to do without an editing item or with no children.
        if (editingContent == null || children == null || children.isEmpty()) {
            return;
        }

        int contentPosition = editingContent.getPosition();
        int childrenCount = children.size();
        // A stored position outside the list bounds leaves the order unchanged.
        if (contentPosition < 0 || contentPosition >= childrenCount) {
            return;
        }
        Content childAtPosition = children.get(contentPosition);
        Id contentId = editingContent.getId();

        // The editing item already sits at its own position, so no swap is needed.
        if (childAtPosition == null || childAtPosition.getId().equals(contentId)) {
            return;
        }
        // Finds the editing item's current index and swaps it with its target slot; the displaced
        // child takes the old slot rather than the list shifting. Example: ids A, B, C with C at
        // position 0 gives C, B, A.
        for (int index = 0; index < childrenCount; ++index) {
            if (children.get(index).getId().equals(contentId)) {
                Collections.swap(children, index, contentPosition);
            }
        }
    }

    /**
     * Returns a list of available child content items in content.
     *
     * @param id         Id of the parent item.
     * @param userId     Id of the user for which to obtain items.
     * @param bLoadChild whether to load heavy objects
     * @return List of child objects or an empty list.
     * @throws PersistenceException on database failure.
     * @throws KeyNotFoundException if no items exist or access is denied for the requested parent id..
     */
    @Override
    public List<Content> getAvailableChildren(final Id id, final Id userId, boolean bLoadChild)
            throws KeyNotFoundException, PersistenceException {
        // Availability and release filtering for userId is done by the loader; bLoadChild is
        // passed through unchanged.
        final ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        return contentLoader.loadAvailableChildren(id, userId, bLoadChild);
    }

    @Override
    public void trackContent(Content content, Id userId, Id courseId) {
        // Ordinary access tracking is posted as non-synthetic.
        trackContent(content, userId, courseId, false);
    }

    @Override
    public void trackContent(Content content, Id userId, Id courseId, boolean isSynthetic) {
        // The item's tracked flag is passed along with every event posted for this access.
        boolean isTracked = content.getIsTracked();
        TrackingEvent te = new TrackingEvent();
        te.setType(TrackingEvent.Type.CONTENT_ACCESS);
        te.setUserId(userId);
        te.setCourseId(courseId);
        te.setContentId(content.getId());
        te.setContent(content);
        // The extra data is built once and carried by every event, including the per-group copies
        // cloned below.
        String fullExtraData = this.constructExtraData(content, isSynthetic);
        te.setData(fullExtraData);

        TrackingEventManager tMgr = TrackingEventManagerFactory.getInstance();
        if (content.getIsGroupContent()) {
            // Every group to which the content has been assigned will be credited for an access.
            List<GroupAssignment> groupAssigns = Optional.ofNullable(content.getGroupAssignments())
                    .map(LinkedList<GroupAssignment>::new)
                    .orElse(null);

            if (groupAssigns != null && groupAssigns.size() > 0) {
                // The base event takes the first group; each further group gets a clone with its
                // own group id. Example: groups G1, G2, G3 post clones for G2 and G3, then the
                // base event for G1 last, three events in all.
                te.setGroupId((groupAssigns.get(0)).getGroupId());
                if (groupAssigns.size() > 1) {
                    groupAssigns.remove(0);
                    for (GroupAssignment groupAssign : groupAssigns) {
                        // The clone is taken after every shared field, including the first group's
                        // id, is set; only the group id is then overwritten.
                        TrackingEvent groupTe = (TrackingEvent) te.clone();
                        groupTe.setGroupId(groupAssign.getGroupId());
                        tMgr.postTrackingEvent(groupTe, isTracked);
                    }
                }
            }
        }

        // Always posted; for non-group content, or group content with no assignments, it is the
        // single event and carries no group id.
        tMgr.postTrackingEvent(te, isTracked);
    }

    @VisibleForTesting
    public String constructExtraData(Content content, boolean isSynthetic){
        // Builds the tracking JSON: the handler cut to 65 characters, the title to 100, the
        // parent's external id only when the parent id is valid, and the synthetic flag. A null
        // handler or title is written as an empty string.
        JSONObject json = new JSONObject();

        String handler = "";
        if (content.getContentHandler() != null) {
            handler = StringUtil.truncate(content.getContentHandler(), 65, true);
        }
        json.put("handler", handler);

        String title = "";
        if (content.getPersistentTitle() != null) {
            title = StringUtil.truncate(content.getPersistentTitle(), 100, true);
        }
        json.put("title", title);

        Id parentId = content.getParentId();
        if (Id.isValid(parentId)) {
            json.put("parent", parentId.toExternalString());
        }

        json.put("synthetic", isSynthetic);
        return json.toString();
    }

    @Override
    public void updateAllCourseContentItemsViewMode(Id crsMainPk1, String viewMode) throws PersistenceException {
        // Sets view_mode on every content row whose crsmain_pk1 is the given course.
        UpdateAllCourseContentItemsViewModeQuery query = new UpdateAllCourseContentItemsViewModeQuery(crsMainPk1, viewMode);
        query.run();
    }

    @Override
    public void updateContentsViewMode(Id contentPk1, String viewMode, boolean bCascade) throws PersistenceException {
        // Sets the view mode on one item, or on the item and every descendant when bCascade is
        // true.
        ContentsViewModeUpdateQuery query = new ContentsViewModeUpdateQuery(contentPk1, viewMode, bCascade);
        query.run();
    }

    private static class ContentsViewModeUpdateQuery extends ModificationQuery {
        /**
         * The query's bound values are fixed when it is constructed, so one instance always issues
         * the same update.
         */
        private final String _viewMode;
        private final Id _pk1;
        private final boolean _bCascade;

        public ContentsViewModeUpdateQuery(final Id pk1, String viewMode, boolean bCascade) {
            _pk1 = pk1;
            _viewMode = viewMode;
            _bCascade = bCascade;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            final StringBuilder sql = new StringBuilder();

            // The cascade form gathers descendants from the x_course_contents
            // ancestor-to-descendant rows and adds the item itself through UNION ALL, since its
            // own row is matched by the second select.
            if (_bCascade) {
                sql
                        .append("UPDATE course_contents SET view_mode = ? WHERE pk1 IN ")
                        .append("(SELECT descendant_pk1 FROM x_course_contents WHERE ancestor_pk1 = ? UNION ALL SELECT pk1 FROM course_contents WHERE pk1 = ?)");
            } else {
                sql.append("UPDATE course_contents SET view_mode = ? WHERE pk1 = ? ");
            }

            final PreparedStatement stmt = con.prepareStatement(sql.toString());
            DbUtil.setString(stmt, 1, _viewMode);
            Bb5Util.setId(stmt, 2, _pk1);
            // The same id is bound a second time only in the cascade form, because only that SQL
            // has a third placeholder.
            if (_bCascade) {
                Bb5Util.setId(stmt, 3, _pk1);
            }

            return stmt;
        }
    }

    private static class UpdateAllCourseContentItemsViewModeQuery extends ModificationQuery {
        private final String _viewMode;
        private final Id _pk1;

        public UpdateAllCourseContentItemsViewModeQuery(final Id pk1, String viewMode) {
            _pk1 = pk1;
            _viewMode = viewMode;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            // Updates every item of the course at once, with no walk of the folder tree.
            String sql = "UPDATE course_contents SET view_mode = ? WHERE crsmain_pk1 = ?";
            final PreparedStatement stmt = con.prepareStatement(sql);
            DbUtil.setString(stmt, 1, _viewMode);
            Bb5Util.setId(stmt, 2, _pk1);
            return stmt;
        }
    }

    /**
     * Returns a list of gradable content objects for a given course id and content handler name. An optional
     * parameter (onlyReturnAvailable) is used to specify whether only the available content items should be returned.
     * 
     * @param courseId
     *        The course id for the content.
     * @param contentHandlerName
     *        The content handler for the specified content.
     * @param onlyReturnAvailable
     *        A flag which specifies whether only the available content should be returned.
     * @return GradableCourseContent The list of gradable content objects. If no gradable content items were found for
     *         the given parameters, a null is returned.
     * @throws PersistenceException
     *         If an error in persisting the content manager occurred.
     */
    @Override
    public List<GradableCourseContent> getGradableContentByContentHandlerName(Id courseId, String contentHandlerName,
            boolean onlyReturnAvailable) throws PersistenceException {
        // Joins the course's outcome definitions for the handler with the course's file items by
        // content id. The result stays null when the id is unset, the handler name is empty, no
        // definitions exist, or no matching content is found.
        List<GradableCourseContent> gradableContentList = null;

        if ((null != courseId) && courseId.getIsSet() && StringUtil.notEmpty(contentHandlerName)) {
            List<OutcomeDefinition> outcomeDefinitionList = null;
            try {
                OutcomeDefinitionDbLoaderEx outcomeDefinitionDbLoaderEx = OutcomeDefinitionDbLoaderEx.Default.getInstance();
                outcomeDefinitionList =
                        outcomeDefinitionDbLoaderEx.loadByCourseIdAndContentHandler(courseId, contentHandlerName);

                if ((null != outcomeDefinitionList) && (outcomeDefinitionList.size() > 0)) {
                    Map<Id, Content> contentsMap =
                            getCourseContent(courseId, onlyReturnAvailable, true, contentHandlerName);

                    if ((null != contentsMap) && (contentsMap.size() > 0)) {
                        // If gradable content is found then attempt to popuate the gradable content list
                        gradableContentList = new ArrayList<GradableCourseContent>();

                        // Definitions without a set content id, or whose content was not
                        // collected, are skipped, so the list can end empty even though it was
                        // created.
                        for (OutcomeDefinition outcome : outcomeDefinitionList) {
                            Id contentId = outcome.getContentId();

                            if ((null != contentId) && contentId.getIsSet()) {
                                Content content = contentsMap.get(contentId);

                                if (null != content) {
                                    GradableCourseContent gradableContent =
                                            new GradableCourseContent(outcome, content);
                                    gradableContentList.add(gradableContent);
                                }
                            }
                        }
                    }
                }
            } catch (PersistenceException pe) {
                // KeyNotFoundException is swallowed; it can only come from the loads made before
                // the list is created, so the result stays null in that case.
                if (!(pe instanceof KeyNotFoundException)) {
                    throw pe;
                }
            }
        }

        return gradableContentList;
    }
    
    @Override
    public Map<Id, Content>  getCourseContent(Id courseId, boolean onlyReturnAvailable, boolean onlyReturnFiles,
            String contentHandlerName) throws PersistenceException {
        Set<String> contentHandlerNamesSet = null;
        // A null or empty handler name leaves the set null, which the recursive walk treats as no
        // handler filter.
        if (StringUtil.notEmpty(contentHandlerName)) {
            contentHandlerNamesSet = new HashSet<String>();
            contentHandlerNamesSet.add(contentHandlerName);
        }
        return getCourseContent(courseId, contentHandlerNamesSet, onlyReturnAvailable, true);
    }

    @Override
    public Map<Id, Content> getCourseContent(Id courseId, Set<String> contentHandlerNamesSet,
            boolean onlyReturnAvailable, boolean onlyReturnFiles)
            throws PersistenceException {
        Map<Id, Content> contents = new HashMap<Id, Content>();

        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        CourseTocDbLoader tocLoader = CourseTocDbLoader.Default.getInstance();
        // Walks the content tree under each menu entry of the course into one shared map; an item
        // reached twice overwrites its own entry.
        List<CourseToc> tocList = tocLoader.loadByCourseId(courseId);

        for (CourseToc toc : tocList) {
            getCourseContent(toc.getContentId(), contents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
        }

        return  contents;
    }

    @Override
    public Map<Id, Content> getChildrenOfCourseTocWithContentLinkTargetType(CourseToc toc,
            Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles)
            throws PersistenceException {
        Map<Id, Content> contents = new HashMap<Id, Content>();
        // Only entries targeting content and having a content id are walked; otherwise the
        // returned map is empty.
        if (null != toc && CourseToc.Target.CONTENT.equals(toc.getTargetType()) && null != toc.getContentId()) {

            ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
            getCourseContent(toc.getContentId(), contents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
        }
        return  contents;
    }

    /**
     * Depth-first walk. Folders are added only when folders are wanted and they pass the
     * availability and handler filters, but they are always descended into, so matching items
     * inside an unavailable folder are still collected. A null or empty handler set matches every
     * handler.
     */
    private void getCourseContent(Id parentId, Map<Id, Content> mapcontents,
            Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles, ContentDbLoader contentLoader)
            throws PersistenceException {
        try {
            List<Content> childContentList = contentLoader.loadChildren(parentId);

            for (Content content : childContentList) {

                if (content.getIsFolder()) {
                    // Add the folder itself unless only files are requested

                    if (!onlyReturnFiles && (!onlyReturnAvailable || content.getIsAvailable())
                            && ((contentHandlerNamesSet == null) || contentHandlerNamesSet.isEmpty() || contentHandlerNamesSet.contains(content
                                    .getContentHandler()))) {
                        mapcontents.put(content.getId(), content);
                    }

                    // If the content item in the list is a folder then recurse over folder's children
                    getCourseContent(content.getId(), mapcontents, contentHandlerNamesSet, onlyReturnAvailable, onlyReturnFiles, contentLoader);
                } else {
                    // The content is not a folder
                    if (((contentHandlerNamesSet == null) || contentHandlerNamesSet.isEmpty() || contentHandlerNamesSet.contains(content
                            .getContentHandler()))
                            && (!onlyReturnAvailable || content.getIsAvailable())) {
                        // The content item is a content item that exists in the list of content handlers or in the case that content handlers are not specified
                        // onlyAvailable is within the bounds we're looking for.
                        mapcontents.put(content.getId(), content);
                    }
                }

            }
        } catch (PersistenceException pe) {
            // Each recursive call has its own catch, so KeyNotFoundException here can only come
            // from loading this level's children and ends just this branch.
            if (!(pe instanceof KeyNotFoundException)) {
                // missing content is ignored
                throw pe;
            }
        }
    }

    @Override
    public void validateDestForAttachingLocalFileAsContentFile(String destinationCSFolder) throws FileSystemException {

        // Requires the file manager; an empty folder is replaced by the default location for the
        // current context, then the folder must pass the security manager's editability assertion.
        if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            if (StringUtil.isEmpty(destinationCSFolder)) {
                // determine the default course-based repository for uploading files.
                // user home based on course context.
                destinationCSFolder =
                        ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
            }
            ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertDocumentIsEditable(destinationCSFolder);
        } else {
            throw new FileSystemException("File manager is unavailable to this user");
        }

    }

    @Override
    public ContentFile addAttachedLocalFileAsContentFile(Content content,
                                                         File localFile,
                                                         String targetCSFolder,
                                                         String fileName,
                                                         String linkName,
                                                         ContentFile.Action action,
                                                         IDocumentManager.DuplicateFileHandling errorHandling)
                      throws FileSystemException,
                        PersistenceException,
                        ValidationException {

        // Copies the local file into the content system, looks up the stored document for its size
        // and default name, and records a ContentFile with CS storage for the item.
        if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            String csFileName = copyFileToContentSystem(localFile, targetCSFolder, fileName, errorHandling);

            Resource item =
                    ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(csFileName);

            //set the default name if attributes does not have name and link name is not set
            if (StringUtil.isEmpty(linkName) && item.isValidEntry()) {
                linkName = item.getBaseName();
            }

            return createContentFile(content, csFileName, linkName, item.getFileSize(), action, AbstractContentFile.StorageType.CS);

        } else {
            throw new RuntimeException("Invalid setting for persisting linked file to Content System");
        }
    }

    @Override
    public ContentFile addAttachedLocalFileAsContentFile(Content content,
                                                         File localFile,
                                                         String targetCSFolder,
                                                         String fileName,
                                                         String linkName,
                                                         IDocumentManager.DuplicateFileHandling errorHandling)
                      throws FileSystemException,
                      PersistenceException,
                      ValidationException {

        // Attaches with the LINK action, so the ContentFile row is persisted by createContentFile.
        return addAttachedLocalFileAsContentFile(content, localFile, targetCSFolder, fileName, linkName,
                                                        ContentFile.Action.LINK, errorHandling);
    }

    @Override
    public ContentFile addAttachedCloudFileAsContentFile(Course course, BbFile cloudFile, Content content,
                                                       String linkName, IDocumentManager.DuplicateFileHandling errorHandling)
            throws FileSystemException, PersistenceException, ValidationException {
        // The cloud file is copied to a local temporary file and attached into the course's home
        // directory with Rename duplicate handling. The finally block deletes the folder
        // containing the temporary copy whether the attach succeeded or threw.
        String targetCsLocation = ContentSystemServiceExFactory.getInstance().getNavigationManager().getHomeDirectory(course);
        String fileName = cloudFile.getFilename();
        File newFile = null;
        try {
            newFile = cloudFile.copyResource();
            return CourseContentManagerFactory.getInstance().addAttachedLocalFileAsContentFile(content,
                    newFile, targetCsLocation, fileName, linkName, IDocumentManager.DuplicateFileHandling.Rename);
        } finally {
            if (newFile != null) {
                FileUtilEx.deleteFolderContainingFile(newFile);
            }
        }

    }

    @Override
    public ContentFile addAttachedCSFileAsContentFile(Content content,
            String csFileName,
            String linkName,
            ContentFile.Action action) throws PersistenceException, ValidationException {

        ContentFile cf = null;

        // Be sure the file manager is enabled
        if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            // The size is 0 when the entry is not valid. An existing CS-stored file of the same
            // name on this item is updated rather than duplicated.
            long fileSize = getFileSystemEntryFileSize(csFileName);

            ContentFile existingFile = getLinkedFileIfAlreadyExists(content.getId(), csFileName);

            if (null == existingFile) {
                cf =
                    createContentFile(content, csFileName, linkName, fileSize, action,
                            AbstractContentFile.StorageType.CS);
            } else {
                cf = updateContentFile(content, existingFile, linkName, fileSize, action);
            }
        } else {
            throw new RuntimeException("Invalid setting for persisting linked file to Content System");
        }

        return cf;
    }

    @Override
    public ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName)
            throws PersistenceException, ValidationException {
        return addAttachedCSFileAsContentFile(content, csFileName, linkName, ContentFile.Action.LINK);
    }

    @Override
    public ContentFile updateContentFile(Content content, ContentFile contentFile, String linkName, long fileSize,
            ContentFile.Action action) throws PersistenceException, ValidationException {
        // Nothing is written when link name, size and action all match; the object is returned as
        // is. The row is persisted only for LINK or PACKAGE, but the resource link is registered
        // whenever something changed.
        if (!StringUtil.isEqual(linkName, contentFile.getLinkName())
                || (fileSize != contentFile.getSize()) || (action != contentFile.getAction())) {
            contentFile.setLinkName(linkName);
            contentFile.setSize(fileSize);
            contentFile.setAction(action);
            if ((action == ContentFile.Action.LINK) || (action == ContentFile.Action.PACKAGE)) {
                ContentFileDbPersister.Default.getInstance().persist(contentFile);
            }
            // register to resource link manager
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
                    .registerResourceLink(content.getCourseId(), contentFile.getId(), contentFile.getName());
        }
        return contentFile;
    }

    /**
     * Returns the first CS-stored file on the item whose name equals csFileName, or null. An
     * invalid content id or empty name throws IllegalArgumentException instead.
     */
    private ContentFile getLinkedFileIfAlreadyExists(Id contentId, String csFileName) throws PersistenceException {
        ContentFile contentFile = null;
        if (Id.isValid(contentId) && StringUtil.notEmpty(csFileName)) {
            List<ContentFile> contentFiles = loadContentFiles(contentId);
            if (contentFiles != null && contentFiles.size() > 0) {
                for (ContentFile file : contentFiles) {
                    if (StringUtil.isEqual(file.getName(), csFileName)
                            && file.getStorageType() == AbstractContentFile.StorageType.CS) {
                        contentFile = file;
                        break;
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid argument passed into "
                                                                + "CourseContentFileManager.getLinkedFileIfAlreadyExists");
        }

        return contentFile;
    }

    @Override
    public List<ContentFile> loadContentFiles(Id... contentIds) throws PersistenceException {
        // No ids returns an immutable empty list without querying.
        if (contentIds.length == 0) {
            return Collections.emptyList();
        }
        return ContentFileDbLoader.Default.getInstance().loadByContentIds(contentIds);
    }

    /**
     * Given the filesystem path to an entry, return the file size
     *
     * @param csFileName the content system path of the entry
     * @return the file size, or 0 if the entry is not valid
     */
    private long getFileSystemEntryFileSize(String csFileName) {
        // The size comes from the content-system document; a missing or invalid entry leaves it at
        // 0.
        long fileSize = 0;

        Resource csFile =
                ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getDocument(csFileName);

        if ((null != csFile) && csFile.isValidEntry()) {
            fileSize = csFile.getFileSize();
        }

        return fileSize;
    }

    @Override
    public ContentFile createContentFile(Content content,
                                                String targetFileName,
                                                String linkName,
                                                long fileSize,
                                                ContentFile.Action action,
                                                AbstractContentFile.StorageType storageType)
            throws PersistenceException, ValidationException {
        return createContentFile(content, targetFileName, linkName, fileSize, action, storageType, false);
    }

    @Override
    public ContentFile createContentFile(Content content,
            String targetFileName,
            String linkName,
            long fileSize,
            ContentFile.Action action,
            AbstractContentFile.StorageType storageType, boolean skipRegisterResourceLink)
            throws PersistenceException, ValidationException {
        // Returns null when the file manager is unavailable, the name is empty, or the user cannot
        // read the target file. The link name falls back to the file name.
        ContentSystemServiceEx serviceFactory = ContentSystemServiceExFactory.getInstance();
        ContentFile cf = null;

        // Be sure the file manager is enabled
        if (serviceFactory.isFileManagerAvailableToUser() && StringUtil.notEmpty(targetFileName)) {
            boolean canRead = serviceFactory.getSecurityManager().canUserRead(targetFileName);
            // Security check
            if (canRead) {
                // Instantiate, initialize, and persist a new link object
                // and record
                cf = new ContentFile();
                if (StringUtil.notEmpty(linkName)) {
                    cf.setLinkName(linkName);
                } else {
                    cf.setLinkName(targetFileName);
                }

                cf.setName(targetFileName);
                cf.setSize(fileSize);
                cf.setContentId(content.getId());
                cf.setAction(action);
                cf.setStorageType(storageType);

                // persist the ContentFile only if link or package action
                if ((action == ContentFile.Action.LINK) || (action == ContentFile.Action.PACKAGE)) {
                    ContentFileDbPersister.Default.getInstance().persist(cf);
                }

                // register to resource link manager
                if (!skipRegisterResourceLink && Id.isValidPkId(cf.getId())) {
                    serviceFactory.getResourceLinkManager()
                            .registerResourceLink(content.getCourseId(), cf.getId(), cf.getName());
                }
            }
        }

        return cf;
    }

    /**
     * Returns the content-system path of the stored file, or null when the file manager is
     * unavailable or the write returns no URLs. An empty folder or file name defaults to the
     * context location or the local file's name.
     */
    private String copyFileToContentSystem(File localFile,
                                           String targetCSFolder,
                                           String fileName,
                                           IDocumentManager.DuplicateFileHandling errorHandling)
                        throws FileSystemException, PersistenceException {
        String csFileName = null;

        // Be sure the file manager is enabled
        if (ContentSystemServiceExFactory.getInstance().isFileManagerAvailableToUser()) {
            // If no directory is given, uses default location for the context
            if (StringUtil.isEmpty(targetCSFolder)) {
                targetCSFolder =
                        ContentSystemServiceExFactory.getInstance().getNavigationManager().getLocationByContext();
            }

            if (StringUtil.isEmpty(fileName)) {
                fileName = localFile.getName();
            }

            DocumentManagerEx docMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
            // Removing the invalid entry name characters from the new doc title
            fileName =
                    ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().removeInvalidEntryNameCharacters(fileName);
                   
            // Files already in private storage are moved, always with Rename handling, and their
            // new location is returned; errorHandling only applies to the write path below.
            if(ResourceUtil.inPrivateStorage(localFile)) {

                final ResourceFile file = (ResourceFile)ContentSystemServiceExFactory.getInstance()
                        .getPrivateDocumentManager()
                        .moveResources(localFile.getPath(),
                                       targetCSFolder,
                                       fileName,
                                       IDocumentManager.DuplicateFileHandling.Rename);
                return file.getLocation();

            } else {

                // Upload this content to the content system
                List<String> csUrls = null;
                // put file in Content System, return URL
                csUrls = docMgr.writeToContentSystem(localFile, targetCSFolder, fileName, errorHandling);
                if (csUrls != null) {
                    // Only the first returned URL is used as the stored file name.
                    csFileName = csUrls.get(0);
                }
            }

        }

        return csFileName;
    }

    @Override
    public boolean verifyAttachedCSFile(ContentFile file) {
        // True only for CS-stored files with a non-empty name whose resource exists; a lookup
        // error is logged and the result stays false.
        boolean isValid = false;

        if ((file.getStorageType() == AbstractContentFile.StorageType.CS) &&
                StringUtil.notEmpty(file.getName())) {

            try {
                isValid =
                        ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().resourceExists(file.getName());
            } catch (PersistenceException pe) {
                LogServiceFactory.getInstance().logError("Error while loading document " + file.getName(), pe);
            }
        }

        return isValid;
    }

    /**
     * This method ensures that the content being referenced belongs in the context course. This is particularly important
     * because the content loading does not validate this upfront. The user may not have permission to view
     * assets from a course that they are in, but if they are referencing that asset directly but in the
     * context of course they can get to, we need to make sure they don't have rights.
     *
     * @throws KeynotFoundException If a requested item which does not exist on the system is loaded
     * @throws BbSecurityException If the user does not have proper roles to load the requested item.
     * @throws PersistenceException If a persistence exception occurred
     */
    @Override
    public void validateContentInCourse() throws PersistenceException, BbSecurityException {

        final Context ctx = ContextManagerFactory.getInstance().getContext();
        // The course must be available by duration for the context membership before the item's
        // course is compared.
        final boolean isCourseAvailableByDuration = CourseUtil.courseIsAvailableByDuration(true, ctx.getCourse(), null, null, ctx.getCourseMembership());
        if (!isCourseAvailableByDuration) {
            throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
        }
        Id requestContentId = ctx.getContentId();
        Id requestCourseId = ctx.getCourseId();

        // Runs only when both ids are valid; a missing item surfaces as KeyNotFoundException from
        // the loader.
        if(Id.isValid(requestContentId) && Id.isValid(requestCourseId)) {
            Content content = ContentDbLoader.Default.getInstance().loadById(requestContentId);

            Id realCourseId = content.getCourseId();
            // An item with no course id passes; any other course id must equal the requested one,
            // or access is denied.
            if(realCourseId != null && !realCourseId.equals(requestCourseId)) {

                throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
            }
        }
    }

    @Override
    public void saveCourseContent(Content content) throws PersistenceException, ValidationException {
        final ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
        // Persists without the course, entitlement and position handling that saveContent
        // performs.
        contentPersister.persist(content);
    }

    @Override
    public Id saveContent(Content content) throws PersistenceException, ValidationException{
        return saveContent(content, null);
    }
    
    @Override
    public Id saveContent(Content content, Content oldContent) throws PersistenceException, ValidationException
    {
        // The item's course must be the context course, otherwise ValidationException. The course
        // map cache is invalidated before anything is persisted.
        Course course = CourseDbLoader.Default.getInstance().loadById(content.getCourseId());

        Context ctx = ContextManagerFactory.getInstance().getContext();
        Id courseIdFromContext = ctx.getCourseId();
        Id courseIdFromContent = course.getId();

        if (!courseIdFromContext.equals(courseIdFromContent)) {
            throw new ValidationException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
        }
        

        CourseMapManagerFactory.getInstance().invalidateCache(content.getCourseId());

        Id contentId = content.getId();
        Id originalParentId = null;
        // System-level courses may create content without the create entitlement; updates still go
        // through the modify checks.
        boolean isSystemCourse = course.getServiceLevelType() == Course.ServiceLevel.SYSTEM;
        
        // An item without a valid primary key is treated as new.
        boolean isCreate = !PkId.isValidPkId(content.getId());
        if(isCreate) {
            if (!isSystemCourse && !CourseEntitlement.CREATE_COURSE_CONTENT.isEntitled()) {
                throw new ValidationException(LocalizationUtil.getBundleString("content", "content.no.valid.permission"));
            }
        }
        else {
            // The stored version is loaded when not supplied; it supplies the original parent and
            // position and backs the restricted-modification check.
            if (oldContent == null) {
                oldContent = CourseContentManagerFactory.getInstance().getContent(contentId);
            }
            
            if(!CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled()) {
                // Users without the modify entitlement go through checkUserCanModifyInto on the
                // stored version before anything is saved.
                oldContent.checkUserCanModifyInto(content);
            }

            originalParentId = oldContent.getParentId();
        }

        saveCourseContent(content);

        // If the content object was transferred to another parent, its original
        // parent loses a child, therefore the
        // children of the original parent need to be positioned accordingly.
        if ((originalParentId != null) && (!originalParentId.equals(content.getParentId()))) {
            // Example: moving an item from folder F to G renumbers F's remaining children to close
            // the gap before the item is placed in G.
            correctOriginalParentChildrenPositions(originalParentId);
        }
        // On create, originalParentId is null, so the first test is true and oldContent, which is
        // null then, is never read. A valid parent uses the persister's reposition; otherwise the
        // parent's children are renumbered with the item swapped into its slot.
        if (!content.getParentId().equals(originalParentId)
                || content.getPosition() != oldContent.getPosition()) {
            if (PkId.isValid(content.getParentId())) {
                ContentDbPersister.Default.getInstance().reposition(content.getId(), content.getPosition());
            } else {
                correctChildrenPositions(content.getParentId(), content);
            }
        }

        return content.getId();
    }

    @Override
    public Id saveContentFile(Content content, ContentFile contentFile) throws PersistenceException, ValidationException {
        // The item is persisted first so its id, new on create, can be set on the file before the
        // file row is persisted.
        if (null == content) {
            throw new ValidationException("content cannot be null");
        }
        final ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
        final ContentFileDbPersister cfPersister = ContentFileDbPersister.Default.getInstance();
        
        contentPersister.persist(content);
        contentFile.setContentId(content.getId());
        cfPersister.persist(contentFile);
        
        return content.getId();
    }

    @Override
    public List<Link> loadLinksByReferredToIdAndType(Id id, Link.ReferredToType type)
            throws KeyNotFoundException, PersistenceException {
        return LinkDbLoader.Default.getInstance().loadByReferredToIdAndType(id, type);
    }

    @Override
    public Id getReferIdByContent(Content content) throws PersistenceException {
        // A course link resolves to the target of the link this item refers from; a discussion
        // board item resolves to the referrer of the first link pointing at it. Other handlers, or
        // no links, give null.
        if (ContentHandlerInfo.CourseLink.getHandle().equals(content.getContentHandler())) {
            Link softLink = LinkDbLoader.Default.getInstance().
                loadByReferrerIdAndType(content.getId(), Link.ReferrerType.CONTENT);
            return softLink.getReferredToId();
        } else if (ContentHandlerInfo.DiscussionBoard.getHandle().equals(content.getContentHandler())) {
            List<Link> links = loadLinksByReferredToIdAndType(content.getId(), Link.ReferredToType.CONTENT);
            
            if (CollectionUtils.notEmpty(links)) {
                Link softLink = links.get(0);
                return softLink.getReferrerId();
            }
        }
        
        return null;
    }
    
    @Override
    public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId, Link.ReferredToType referredToType, String label)
            throws KeyNotFoundException, PersistenceException {
        return LinkDbLoader.Default.getInstance().loadCourseLinksByCourseIdAndReferredToIdTypeLabel(courseId, referredToId, referredToType, label);
    }

    @Override
    public boolean isCourseContentMatched(Id courseId, Id contentId) throws PersistenceException {
        // Returns false when courseId is null; otherwise the item's course must equal courseId.
        Content content = getContent(contentId);
        if (courseId != null && content != null) {
            return courseId.equals(content.getCourseId());
        }
        return false;
    }

    @Override
    public void checkCourseContentMatched(Id courseId, Id contentId) throws PersistenceException, BbSecurityException {
        // Turns a mismatch into an access-denied BbSecurityException with the localized common
        // message.
        if (!isCourseContentMatched(courseId, contentId)) {
            throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
        }
    }
}
