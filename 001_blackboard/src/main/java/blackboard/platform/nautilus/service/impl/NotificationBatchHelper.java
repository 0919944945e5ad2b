/*
 * Converts rows of notification query results into delivery batches in three ways. createBatch
 * unmarshals each row into a NotificationItem, drops rows whose ancestors are unavailable, and
 * groups recipients under each notification id with one distribution info per notification.
 * createDigestBatch walks rows while remembering the previous row's recipient, course, resolver
 * and context in fields, appending entries to one shared template renderer. When the recipient
 * changes, it adds discussion, early-warning, blog and journal extras and stores the finished
 * message for that user. createBlitzDigestBatch builds one subject and body per row from a count
 * column. Instance fields carry state between calls: init clears only the regular-batch maps, and
 * createBlitzDigestBatch clears only the digest info map.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.datamanager.impl.DiscussionBoardUnreadCountsManagerImpl;
import blackboard.data.user.User;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.blog.impl.BlogUnreadCountsManagerImpl;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessageDigestTemplateRenderer;
import blackboard.platform.nautilus.internal.DistributionMessageFormatter;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single instance accumulates state across calls: the previous-row fields and the
 * user-to-notification map are never reset here, so a later createDigestBatch call on the same
 * instance continues from the last recipient of the earlier one.
 */
public class NotificationBatchHelper {

    /**
     * Used only to fetch early-warning rule displays in addEWSInfo; the lazily set
     * _internalNotificationManager comes from the same factory and handles the method-setting
     * lookups.
     */
    private final InternalNotificationStoreManager _notificationStoreManager = InternalNotificationStoreManagerFactory.getInstance();
    // The database map for the result set
    private static final DbObjectMap NOTIFICATION_MAPPING = AnnotationMappingFactory.getMap(NotificationItem.class);

    /**
     * Column labels read from the result set rows; the query that produced the rows must expose
     * them under these exact names.
     */
    private static final String RECIPIENT_USER_PK1 = "recipient_user_pk1";
    private static final String COURSE_NAME = "course_name";
    private static final String SERVICE_LEVEL = "service_level";
    private static final String COURSE_PK1 = "course_pk1";
    private static final String COURSE_ID = "course_id";
    private static final String GROUP_ID = "group_pk1";
    private static final String GROUP_NAME = "group_name";
    private static final String ITEM_COUNT = "item_count";
    private static final String USER_PK1 = "user_pk1";
    /**
     * Keys looked up in the "nautilus_messages" bundle, either directly or by the digest template
     * renderer.
     */
    private static final String DIGEST_EMAIL_SUBJECT = "digest.email.subject";
    private static final String DIGEST_EMAIL_TO_FIELD = "digest.email.to.field";
    private static final String DIGEST_EMAIL_UNREAD_MESSAGE = "digest.email.unread.message";
    private static final String EARLY_WARNING_SYSTEM = "early.warning.system";
    private static final String DIGEST_EMAIL_EWS_RULE = "digest.email.ews.rule";
    private static final String DISCUSSIONS = "discussions";
    private static final String BLOGS = "blogs";
    private static final String JOURNALS = "journals";
    /**
     * These two keys are not resolved here; they are passed to the renderer together with a count.
     */
    private static final String UNREAD_BLOG_POSTS = "unread.posts";
    private static final String UNREAD_JOURNAL_ENTRIES = "unread.entries";
    private static final String BLITZ_EMAIL_SUBJECT = "blitz.email.subject";
    private static final String BLITZ_EMAIL_TO = "blitz.email.to";

    static {
        // Remove the fields that should not be marshalled.
        NOTIFICATION_MAPPING.removeMapping("dtcreated");
        NOTIFICATION_MAPPING.removeMapping("data_pending_ind");
        NOTIFICATION_MAPPING.removeMapping("can_replace_ind");
        NOTIFICATION_MAPPING.removeMapping("important_ind");
    }

    /**
     * Notification id to distinct recipient ids, filled by addRecipient and handed to
     * NotificationBatch.
     */
    private final Map<Id, Set<Id>> _notificationIdToUserIdMap = new HashMap<>();
    private UserDbLoader _userLoader;

    /**
     * Holds one entry per notification id, built from the first accepted row for that
     * notification; later rows for the same notification do not change its group, recipient or
     * course fields.
     */
    private final Map<Id, NotificationDistributionInfo> _notificationDistributionInfoMap = new HashMap<>();
    /**
     * Source type to event type to digest template, fetched lazily and fetched again whenever it
     * is empty.
     */
    private Map<String, Map<String, SimpleMessage>> _digestMessageMap;

    /**
     * Recipient to digest entries. The digest path stores a one-element list per user, replaced on
     * each completion, while the blitz path appends one entry per row.
     */
    private final Map<Id, List<DigestInfo>> _notificationUserIdDigestInfo = new HashMap<>();

    /**
     * User to notification ids for every ancestor-available digest row, including rows whose email
     * setting is not DIGEST.
     */
    private final Map<Id, Set<Id>> _userIdToNotificationIdsMap = new HashMap<>();
    private Map<String, String> _sourceTypeLocalizedModuleNameMap;
    private InternalNotificationStoreManager _internalNotificationManager = null;

    /**
     * Holds the single message currently being built; startNewMessage begins a message,
     * addDigestEntry and the extra-info adders append to it, and renderCurrentMessage produces its
     * body.
     */
    private final DistributionMessageDigestTemplateRenderer _digestTemplateRenderer = new DistributionMessageDigestTemplateRenderer();
    /**
     * These three fields are updated only in the finally block of
     * processNewRecordForDigestMessage, and only for rows that reached a digest template. The
     * extra-info adders and completeMessagePerPerson read them.
     */
    private Id _previousRecipientUserId;
    private Id _previousCourseId;
    private Resolver _previousResolver;
    /**
     * This holds the context of the course of the most recent row that added a digest entry, and
     * is used to look up settings for the previous recipient and course.
     */
    private NotificationMethodSetting.ContextType _currentContextType;

    /**
     * Rows are read until the set is exhausted or the accepted-row count reaches maxRecipients;
     * null means no cap. With maxRecipients 2, after the second accepted row next() still moves
     * the cursor once more before the limit check ends the loop, so that row is left unprocessed.
     * Returns null when no row was accepted.
     */
    public NotificationBatch createBatch(final Query query, final ResultSet resultSet, final boolean queryIncludeMap, final Integer maxRecipients) throws SQLException,
            PersistenceException {
        NotificationBatch notificationBatch = null;
        init();

        // Cache local to this call, passed to NotificationItemDAO.areAncestorsAvailable for every
        // row so lookups can be reused across rows.
        final Map<Id, HashMap<Id, Boolean>> existingAncestors = new HashMap<>();
        while (resultSet.next() && (maxRecipients == null || _recipientCount < maxRecipients)) {
            processNewRecord(query, resultSet, queryIncludeMap, existingAncestors);
        }

        // _recipientCount is reset by init(), so this total covers only this call.
        NautilusToolbox.logInfo("Readying " + _recipientCount + " users for distribution.");

        // A batch exists only if at least one recipient was added; an empty or fully filtered
        // result set yields null.
        if ((_notificationIdToUserIdMap != null) && (_notificationIdToUserIdMap.size() > 0)) {
            notificationBatch = new NotificationBatch(_notificationDistributionInfoMap, _notificationIdToUserIdMap);
        }

        return notificationBatch;
    }

    /**
     * Unlike createBatch this does not call init, so digest maps and the previous-row fields keep
     * whatever earlier calls on this instance left in them.
     */
    public NotificationDigestBatch createDigestBatch(final Query query, final ResultSet resultSet) throws SQLException, PersistenceException {

        NotificationDigestBatch notificationDigestBatch = null;

        if (_userLoader == null) {
            _userLoader = UserDbLoader.Default.getInstance();
        }
        if (_internalNotificationManager == null) {
            _internalNotificationManager = InternalNotificationStoreManagerFactory.getInstance();
        }

        final Map<Id, HashMap<Id, Boolean>> existingAncestors = new HashMap<>();
        while (resultSet.next()) {
            processNewRecordForDigestMessage(query, resultSet, existingAncestors);
        }
        // complete the last message for the last person:
        if ((_previousRecipientUserId != null) && (_previousCourseId != null)) {
            // The last recipient has no following row to trigger completion, so its extras and
            // message are finished here. This also runs when this result set was empty but an
            // earlier call left previous-row state, and a course load failure in
            // addDigestOnlyExtraInfo propagates out of this method.
            addDigestOnlyExtraInfo();
            completeMessagePerPerson(_previousCourseId);
        }

        // Both maps must be non-empty. If every row had digest email disabled, the
        // user-to-notification map is filled but no digest info exists, and null is returned.
        if ((_notificationUserIdDigestInfo != null) && (_notificationUserIdDigestInfo.size() > 0) && (_userIdToNotificationIdsMap != null)
                && (_userIdToNotificationIdsMap.size() > 0)) {
            notificationDigestBatch = new NotificationDigestBatch(_notificationUserIdDigestInfo, _userIdToNotificationIdsMap);
        }

        return notificationDigestBatch;
    }

    /**
     * Clears the digest info first so the batch holds only this call's rows; each row becomes one
     * DigestInfo, so a user with rows in two courses gets two entries.
     */
    public NotificationDigestBatch createBlitzDigestBatch(final ResultSet resultSet) throws SQLException, PersistenceException {
        NotificationDigestBatch notificationDigestBatch = null;

        _notificationUserIdDigestInfo.clear();

        if (_userLoader == null) {
            _userLoader = UserDbLoader.Default.getInstance();
        }

        while (resultSet.next()) {
            processNewRecordForBlitzMessage(resultSet);
        }

        if (_notificationUserIdDigestInfo.size() > 0) {
            notificationDigestBatch = new NotificationDigestBatch(_notificationUserIdDigestInfo);
        }
        return notificationDigestBatch;
    }

    private void processNewRecordForBlitzMessage(final ResultSet rst) {
        try {
            final Id recipientUserId = Id.generateId(User.DATA_TYPE, rst.getLong(USER_PK1));
            final int itemCount = rst.getInt(ITEM_COUNT);

            final Id courseId = Id.generateId(Course.DATA_TYPE, rst.getLong(COURSE_PK1));
            final String courseName = rst.getString(COURSE_NAME);
            // The full course link is the course home path resolved against the configured
            // front-end host name.
            final String host = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.fullhostname");
            final String relativeUrl = NautilusUtils.getCourseHomeUrl(courseId);
            final String courseUrl = UrlUtil.calculateFullUrl(relativeUrl, host);
            final String subject = BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString(BLITZ_EMAIL_SUBJECT, courseName);
            // The body arguments are passed in the order item count, course URL, course name.
            final String message = BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString("blitz.email.body", String.valueOf(itemCount), courseUrl,
                    courseName);
            final String to = getLocalizedString(BLITZ_EMAIL_TO);

            final DigestInfo digestInfo = new DigestInfo(subject, message, to, courseId);

            // Appends to any list the user already has from an earlier row in this call.
            List<DigestInfo> digestInfoList = _notificationUserIdDigestInfo.get(recipientUserId);
            if (digestInfoList == null) {
                digestInfoList = new ArrayList<>();
            }
            digestInfoList.add(digestInfo);

            _notificationUserIdDigestInfo.put(recipientUserId, digestInfoList);

        } catch (final Exception e) {
            // Any failure, including a SQLException on a missing column, is wrapped in the
            // unchecked NotificationException, which ends the loop in createBlitzDigestBatch.
            final String msg = "Error in processing a ResultSet for creating NotificationDigestBatch";
            NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
            throw new NotificationException(msg, e);
        }
    }

    /**
     * This resets only the regular-batch maps and recipient count. The digest maps and the
     * previous-row state are left as they are.
     */
    private void init() throws PersistenceException {
        _notificationIdToUserIdMap.clear();
        _recipientCount = 0;
        _notificationDistributionInfoMap.clear();

        // Once per instance, we need to create a user loader.
        if (_userLoader == null) {
            _userLoader = UserDbLoader.Default.getInstance();
        }
        if (_internalNotificationManager == null) {
            _internalNotificationManager = InternalNotificationStoreManagerFactory.getInstance();
        }
    }

    /**
     * The query must be an ExternalSelectQuery; a cast failure is wrapped like any other error.
     * Accepted rows add the notification's distribution info once, add the recipient and bump
     * _recipientCount.
     */
    private void processNewRecord(final Query query, final ResultSet rst, final boolean queryIncludeMap, final Map<Id, HashMap<Id, Boolean>> existingAncestors) {
        try {
            NotificationItem item;

            try {
                // With queryIncludeMap the query's own unmarshaller is used; otherwise one is
                // built from NOTIFICATION_MAPPING, which has the four columns removed in the
                // static block.
                if (queryIncludeMap) {
                    final DbUnmarshaller um = ((ExternalSelectQuery) query).getUnmarshaller();
                    item = (NotificationItem) um.unmarshall();
                } else {
                    final DbUnmarshaller um = ((ExternalSelectQuery) query).buildDbBbObjectMapUnmarshaller(NOTIFICATION_MAPPING);
                    item = (NotificationItem) um.unmarshall();
                }
            } catch (final Exception e) {
                // Logged here and rethrown, so the outer catch logs again and wraps it in
                // NotificationException.
                LogServiceFactory.getInstance().logError("Error when processing the new NotificationItem. ", e);
                throw e;
            }

            final Id recipientId = Id.generateId(User.DATA_TYPE, rst.getLong(RECIPIENT_USER_PK1));

            // Rows failing the ancestor check are skipped without being counted toward
            // maxRecipients.
            if (NotificationItemDAO.areAncestorsAvailable(item, recipientId, existingAncestors)) {
                final String courseId = rst.getString(COURSE_ID);
                final String courseName = rst.getString(COURSE_NAME);
                final Course.ServiceLevel courseServiceLevel = (Course.ServiceLevel) CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.stringToEnum(rst.getString(SERVICE_LEVEL));
                // Per JDBC, getLong returns 0 for SQL NULL, so a row without a group yields a
                // group Id built from 0.
                final Id groupId = Id.generateId(Group.DATA_TYPE, rst.getLong(GROUP_ID));
                final String groupName = rst.getString(GROUP_NAME);

                // Only the first accepted row per notification builds the info, so its recipient
                // and group stay those of that row.
                if (!_notificationDistributionInfoMap.containsKey(item.getId())) {
                    final NotificationDistributionInfo notificationDistributionInfo = new NotificationDistributionInfo(item);

                    notificationDistributionInfo.setCourseName(courseName);
                    notificationDistributionInfo.setCourseIdentifier(courseId);
                    notificationDistributionInfo.setOwner(getFormattedUserName(item.getOwnerUserId()));
                    notificationDistributionInfo.setStartDate(formatDate(item.getStartDate()));
                    notificationDistributionInfo.setEndDate(formatDate(item.getEndDate()));
                    notificationDistributionInfo.setDueDate(formatDate(item.getDueDate()));
                    notificationDistributionInfo.setGroupId(groupId);
                    notificationDistributionInfo.setGroupName(groupName);
                    notificationDistributionInfo.setUserId(recipientId);
                    notificationDistributionInfo.setCourseServiceLevel(courseServiceLevel);

                    _notificationDistributionInfoMap.put(item.getId(), notificationDistributionInfo);
                }
                addRecipient(item.getId(), recipientId);
                // Counts accepted rows, not distinct users: a repeated notification and recipient
                // pair leaves the set unchanged but still increments the count.
                _recipientCount++;
            }
        } catch (final Exception e) {
            final String msg = "Error in processing a ResultSet for creating NotificationBatch";
            NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
            throw new NotificationException(msg, e);
        }
    }

    /**
     * Loads the course for each call; COMMUNITY courses map to ORG settings, every other service
     * level to COURSE.
     */
    private NotificationMethodSetting.ContextType getMethodSettingContextType(final Id courseId) throws PersistenceException {
        // get course info with communities
        final Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
        final NotificationMethodSetting.ContextType contextType = course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY
                ? NotificationMethodSetting.ContextType.ORG : NotificationMethodSetting.ContextType.COURSE;

        return contextType;
    }

    /**
     * Reset only by init and incremented only in processNewRecord, so digest and blitz batches
     * leave it untouched.
     */
    private int _recipientCount = 0;

    /**
     * Renders the renderer's current message and stores it as the only entry for the previous
     * recipient, replacing any earlier list. The course passed in is the last one seen for that
     * user, even when the message spans several courses.
     */
    private void completeMessagePerPerson(final Id courseId) {
        final String emailMessage = _digestTemplateRenderer.renderCurrentMessage();
        final DigestInfo digestInfo = new DigestInfo(getLocalizedString(DIGEST_EMAIL_SUBJECT), emailMessage, getLocalizedString(DIGEST_EMAIL_TO_FIELD), courseId);
        _notificationUserIdDigestInfo.put(_previousRecipientUserId, Collections.singletonList(digestInfo));

    }

    /**
     * Returns whether digest email is enabled for the previous user and course with the specified source and event type.
     */
    private boolean isDigestEmailEnabled(String sourceType, String eventType) {
        // Checks the email method "EM" using the previous row's recipient and course and the
        // context stored for the last added entry.
        final InternalNotificationStoreManager.NotificationMethodEnabledInfo enabledInfo = _internalNotificationManager.isNotificationMethodEnabledForCourseUser(sourceType,
                eventType, _currentContextType, "EM", _previousRecipientUserId, _previousCourseId);
        // Both conditions are required: email enabled but set to a non-digest value returns false.
        return enabledInfo.enabled && (enabledInfo.emailSettingValue == NotificationGeneralSetting.EmailSettingValue.DIGEST);
    }

    /**
     * Adds any NonEventMethodSetting digest content to the message currently being built in the {@link #_digestTemplateRenderer}.
     */
    private void addDigestOnlyExtraInfo() {
        // Discussion counts are considered for every course; the other three extras only for
        // courses that are not Ultra.
        addInfoToDigestEmailMessage(NotificationMethodSetting.NonEventMethodSetting.DISCUSSIONS, this::addDiscussionBoardInfo);

        if (!isUltraCourse()) {
            addInfoToDigestEmailMessage(NotificationMethodSetting.NonEventMethodSetting.EWS, this::addEWSInfo);
            addInfoToDigestEmailMessage(NotificationMethodSetting.NonEventMethodSetting.BLOGS, this::addBlogInfo);
            addInfoToDigestEmailMessage(NotificationMethodSetting.NonEventMethodSetting.JOURNALS, this::addJournalInfo);
        }
    }

    /**
     * Checks whether the previously processed course is an Ultra course.
     */
    private boolean isUltraCourse() {
        // Loads the course on each call. A load failure becomes NotificationException: when called
        // from the recipient-change branch it is logged and swallowed, from the course-change
        // branch it drops the row, and from createDigestBatch it propagates.
        String msg = null;
        try {
            Course course = CourseDbLoader.Default.getInstance().loadById(_previousCourseId);
            return course.getUltraStatus().isUltra();
        } catch (PersistenceException e) {
            msg = "Failed to load course " + _previousCourseId + " while generating email digest content";
            NautilusToolbox.logError(msg, e);
            throw new NotificationException(msg, e);
        }
    }

    /**
     * Adds the given NonEventMethodSetting digest message to the currently processing message if the spec'd setting is set to DIGEST for
     * the specified user.
     */
    private void addInfoToDigestEmailMessage(NotificationMethodSetting.NonEventMethodSetting setting, Runnable adder) {
        // The setting supplies the source and event types whose digest email flag decides whether
        // adder runs.
        String sourceType = setting.getSourceType();
        String eventType = setting.getEventType();
        if (isDigestEmailEnabled(sourceType, eventType)) {
            adder.run();
        }
    }

    /**
     * For example, rows A/c1, A/c2, B/c1: row one starts A's message and adds its entry. Row two
     * sees the same user but a new course, so c1's extras are added before the c2 entry. Row three
     * sees a new user, so c2's extras are added, A's message is completed under c2, and B's
     * message starts. createDigestBatch then finishes B. Rows for one recipient need to be
     * adjacent, because a later run for the same user replaces the earlier message.
     */
    private void processNewRecordForDigestMessage(final Query query, final ResultSet rst, final Map<Id, HashMap<Id, Boolean>> existingAncestors) {

        // Note that some local variable needs to be set before finally block
        // uses them to process.
        Id currentRecipientUserId = null;
        Id currentCourseId = null;
        String currentSourceType = null;
        String currentSourceName = null;
        Resolver currentResolver = null;
        try {
            // Always uses the query's own unmarshaller; there is no mapping choice here as in
            // processNewRecord.
            final DbUnmarshaller um = ((ExternalSelectQuery) query).getUnmarshaller();
            final NotificationItem item = (NotificationItem) um.unmarshall();
            final Id recipientUserId = Id.generateId(User.DATA_TYPE, rst.getLong(RECIPIENT_USER_PK1));

            if (NotificationItemDAO.areAncestorsAvailable(item, recipientUserId, existingAncestors)) {
                final String courseId = rst.getString(COURSE_ID);
                final String courseName = rst.getString(COURSE_NAME);
                final Course.ServiceLevel courseServiceLevel = (Course.ServiceLevel) CourseDbMap.SERVICE_LEVEL_TYPE_MAPPING.stringToEnum(rst.getString(SERVICE_LEVEL));

                // The current row's context is stored only after the previous message's extra
                // info has been added, so that info uses the previous course's context.
                final NotificationMethodSetting.ContextType contextType = getMethodSettingContextType(item.getCourseId());
                // Per-row setting lookup for this item's own source and event type, separate from
                // the extra-info checks, which use the previous row.
                final InternalNotificationStoreManager.NotificationMethodEnabledInfo enabledInfo = _internalNotificationManager.isNotificationMethodEnabledForCourseUser(
                        item.getSourceType(), item.getEventType(), contextType, "EM", recipientUserId, item.getCourseId());

                // Recorded before the DIGEST check, so notifications the user gets no digest entry
                // for are still listed under that user.
                addNotificatonId(item.getId(), recipientUserId);

                // Don't process the record if the notification method has been disabled for this user
                if (enabledInfo.enabled && (enabledInfo.emailSettingValue == NotificationGeneralSetting.EmailSettingValue.DIGEST)) {

                    // No group is set on this info, unlike createBatch.
                    final NotificationDistributionInfo notificationDistributionInfo = new NotificationDistributionInfo(item);

                    notificationDistributionInfo.setCourseName(courseName);
                    notificationDistributionInfo.setCourseIdentifier(courseId);
                    notificationDistributionInfo.setCourseServiceLevel(courseServiceLevel);
                    notificationDistributionInfo.setOwner(getFormattedUserName(item.getOwnerUserId()));
                    notificationDistributionInfo.setStartDate(formatDate(item.getStartDate()));
                    notificationDistributionInfo.setEndDate(formatDate(item.getEndDate()));
                    notificationDistributionInfo.setDueDate(formatDate(item.getDueDate()));
                    notificationDistributionInfo.setUserId(recipientUserId);

                    // The resolver fills placeholders in this row's body and, once the row
                    // completes, becomes _previousResolver for the extra-info entries.
                    currentResolver = DistributionMessageFormatter.getResolver(notificationDistributionInfo);
                    final SimpleMessage simpleMessage = getLocalizedDigestMessage(notificationDistributionInfo);
                    // Rows with no digest template for their source and event type add nothing and
                    // leave the previous-row fields unchanged, since recipient and course stay
                    // null.
                    if (simpleMessage != null) {
                        String messageBody = simpleMessage.getBody();
                        messageBody = currentResolver.resolve(messageBody);
                        currentRecipientUserId = recipientUserId;
                        currentCourseId = item.getCourseId();
                        currentSourceType = item.getSourceType();
                        if ((_sourceTypeLocalizedModuleNameMap == null) || _sourceTypeLocalizedModuleNameMap.size() == 0) {
                            _sourceTypeLocalizedModuleNameMap = DiscoverableModuleFactory.Default.getDiscoverableModuleSourceTypeLocalizedModuleNameMap();
                        }

                        currentSourceName = _sourceTypeLocalizedModuleNameMap.get(currentSourceType);

                        // A null previous recipient counts as different, so the first row starts a
                        // message without completing one.
                        if (!currentRecipientUserId.equals(_previousRecipientUserId)) {
                            //complete the message for previous user:
                            if (_previousRecipientUserId != null) {
                                try {
                                    // Errors while finishing the previous user are only logged, so
                                    // the new user's message still starts.
                                    addDigestOnlyExtraInfo();
                                    completeMessagePerPerson(_previousCourseId);
                                } catch (final Exception ex) {
                                    NautilusToolbox.logError(ex.getMessage(), ex);
                                }
                            }
                            initDigestEmailMessage();
                        }

                        // Course-change extras apply only within one recipient; a recipient change
                        // is handled above, where extras are added before completion.
                        if (!currentCourseId.equals(_previousCourseId) && (_previousCourseId != null) && currentRecipientUserId.equals(_previousRecipientUserId)) {
                            addDigestOnlyExtraInfo();
                        }
                        // Stored after the extras so that they use the previous course's context,
                        // and before the entry so the next extras use this one.
                        _currentContextType = contextType;
                        _digestTemplateRenderer.addDigestEntry(currentSourceType, currentSourceName, messageBody, currentResolver);
                    }
                }
            }
        } catch (final Exception e) {
            // Unlike the other two paths, errors here are only logged, so the row is dropped and
            // createDigestBatch keeps reading.
            final String msg = "Error in processing a ResultSet for creating NotificationDigestBatch";
            NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
        } finally {
            // Runs even after an exception: if recipient, course and resolver were already set,
            // for example when the course-change extras then failed, the row still becomes the
            // previous row.
            if ((null != currentRecipientUserId) && (null != currentCourseId) && (null != currentResolver)) {
                // Remember the record once its recipient, course and resolver are known:
                _previousRecipientUserId = currentRecipientUserId;
                _previousCourseId = currentCourseId;
                _previousResolver = currentResolver;
            }
        }
    }

    private void addEWSInfo() {
        // One digest entry is added per early-warning rule returned for the previous recipient and
        // course; a null or empty list adds nothing.
        final List<EwsRuleDisplay> ewsItems = _notificationStoreManager.getNotificationRuleDisplayForEnrolledCourse(_previousRecipientUserId, _previousCourseId);

        if ((ewsItems != null) && (ewsItems.size() != 0)) {
            final String ewsHeader = getLocalizedString(EARLY_WARNING_SYSTEM);
            for (final EwsRuleDisplay rule : ewsItems) {
                _digestTemplateRenderer.addEwsRuleDigestEntry(ewsHeader, DIGEST_EMAIL_EWS_RULE, rule.getWarnedCount(), rule.getRuleName(), _previousResolver);
            }
        }
    }

    /**
     * Adds a Discussion Board entry for the current NotificationDistributionInfo being processed. If s/he has unseen messages, then the
     * current DB count will be added to _digestTemplateRenderer as a digest entry.
     */
    private void addDiscussionBoardInfo() {
        try {
            // Counts unread discussion messages for the previous recipient and course under the
            // email method "EM".
            final int unreadMessageCount = DiscussionBoardUnreadCountsManagerImpl.getDBTotalUnreadCountsForUserAndCourse(_previousRecipientUserId, _previousCourseId,
                    "EM");

            // A zero count adds no entry, so a course with nothing unread leaves the message
            // unchanged.
            if (unreadMessageCount != 0) {
                _digestTemplateRenderer.addUnreadDiscussionsDigestEntry(getLocalizedString(DISCUSSIONS), DIGEST_EMAIL_UNREAD_MESSAGE, unreadMessageCount, _previousResolver);
            }
        } catch (final Exception e) {
            final String msg = "Exception occured in DiscussionBoardUnreadCountsManagerImpl.getDBNotificationsForUser()";
            NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
            throw new NotificationException(msg, e);
        }
    }

    /**
     * Adds a Blogs entry to the digest message, if the user has some pending unread posts.
     */
    private void addBlogInfo() {
        try {
            final BlogUnreadCountsManagerImpl unreadCountManager = BlogUnreadCountsManagerImpl.getInstance();

            // The false flag is the only argument that differs from the call in addJournalInfo,
            // which passes true.
            final int unreadCount = unreadCountManager.getBlogUnreadPostsCountByUserAndCourse(_previousRecipientUserId, _previousCourseId, false,
                    "EM", null);
            if (unreadCount != 0) {
                _digestTemplateRenderer.addUnreadBlogsDigestEntry(getLocalizedString(BLOGS), UNREAD_BLOG_POSTS, unreadCount, _previousResolver);
            }
        } catch (final Exception e) {
            final String msg = "Exception occured in BlogUnreadCountsManagerImpl.getBlogUnreadPostsCountByUserAndCourse()";
            NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
            throw new NotificationException(msg, e);
        }
    }

    /**
     * Adds a Journals entry to the digest message, if the user has some pending unread entries.
     */
    private void addJournalInfo() {
        try {
            final BlogUnreadCountsManagerImpl unreadCountManager = BlogUnreadCountsManagerImpl.getInstance();
            final int unreadCount = unreadCountManager.getBlogUnreadPostsCountByUserAndCourse(_previousRecipientUserId, _previousCourseId, true,
                    "EM", null);
            if (unreadCount != 0) {
                _digestTemplateRenderer.addUnreadJournalsDigestEntry(getLocalizedString(JOURNALS), UNREAD_JOURNAL_ENTRIES, unreadCount, _previousResolver);
            }
        } catch (final Exception e) {
            final String msg = "Exception occured in BlogUnreadCountsManagerImpl.getBlogUnreadPostsCountByUserAndCourse()";
            NautilusToolbox.logError(msg + ". Exception message: " + e.getMessage(), e);
            throw new NotificationException(msg, e);
        }
    }

    /**
     * Adds a recipient to the recipient Set for a given notification.
     *
     * @param notificationId The id of the notification.
     * @param recipientId The id of the notification recipient.
     */
    private void addRecipient(final Id notificationId, final Id recipientId) {
        // The set is created on first use; adding the same recipient twice leaves one entry.
        Set<Id> recipientIdsSet = _notificationIdToUserIdMap.get(notificationId);
        if (recipientIdsSet == null) {
            recipientIdsSet = new HashSet<>();
            _notificationIdToUserIdMap.put(notificationId, recipientIdsSet);
        }

        recipientIdsSet.add(recipientId);
    }

    private void addNotificatonId(final Id notificationId, final Id userId) {
        // Null or unset ids are skipped silently, so such rows contribute no user-to-notification
        // mapping.
        if ((notificationId != null) && notificationId.getIsSet() && (userId != null) && userId.getIsSet()) {
            Set<Id> notificationIdsSet = _userIdToNotificationIdsMap.get(userId);
            if (notificationIdsSet == null) {
                notificationIdsSet = new HashSet<>();
                _userIdToNotificationIdsMap.put(userId, notificationIdsSet);
            }
            notificationIdsSet.add(notificationId);
        }
    }

    /**
     * Returns a formatted name for the specified userId
     *
     * @param userId The userId of the user to obtain a formatted name for. A null userId yields the anonymous user name.
     * @return A formatted name for the specified userId
     */
    private String getFormattedUserName(final Id userId) {
        // Returns an empty string when the user is not found or loading fails; only a null id
        // gives the localized anonymous name.
        String userName = "";
        if (userId != null) {
            try {
                final User user = _userLoader.loadById(userId);
                if (user != null) {
                    userName = LocaleManagerFactory.getInstance().getLocale().formatName(user, BbLocale.Name.DEFAULT);
                }
            } catch (final PersistenceException pe) {
                NautilusToolbox.logError("Error in loading information for Owner target user with id: " + userId + ". ", pe);
            }
        } else {
            userName = getLocalizedString("anonymous.user.name");
        }
        return userName;
    }

    private SimpleMessage getLocalizedDigestMessage(final NotificationDistributionInfo notificationData) {

        // Only lazy load the map once.
        // Only load if it is really needed.
        if ((_digestMessageMap == null) || (_digestMessageMap.size() == 0)) {
            // Fetched again whenever the map is empty, so an empty result from the factory causes
            // a lookup on every row.
            _digestMessageMap = DiscoverableModuleFactory.Default.getDiscoverableModuleDigestMessageMap();
        }

        SimpleMessage message = null;
        // Returns null when either type is empty or no template exists for the source and event
        // pair; callers then skip the row.
        if ((_digestMessageMap != null) && (notificationData != null) && StringUtil.notEmpty(notificationData.getSourceType())
                && StringUtil.notEmpty(notificationData.getEventType())) {
            final Map<String, SimpleMessage> eventMap = _digestMessageMap.get(notificationData.getSourceType());
            if ((eventMap != null) && (eventMap.size() > 0)) {
                message = eventMap.get(notificationData.getEventType());
            }
        }

        return message;
    }

    private String formatDate(final Calendar date) {
        // A null date gives an empty string; otherwise it is formatted as a FULL date and LONG
        // time in the current locale.
        String dateValue = "";
        if (date != null) {
            dateValue = LocaleManagerFactory.getInstance().getLocale().formatDateTime(date.getTime(), BbLocale.Date.FULL, BbLocale.Time.LONG);
        }

        return dateValue;
    }

    private String getLocalizedString(final String msgKey) {
        // Looks the key up in the "nautilus_messages" bundle on every call, with no caching here.
        return BundleManagerFactory.getInstance().getBundle("nautilus_messages").getString(msgKey);
    }

    private void initDigestEmailMessage() {
        _digestTemplateRenderer.startNewMessage();
    }
}
