package blackboard.data.content;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

import java.util.Calendar;

@PublicAPI
public class ContentManager {
    /**
     * Check the availability status of a content based purely on its own values
     *
     * @param cnt a <code>Content</code> object
     * @return a boolean <code>true</code> if content is available
     */
    public static boolean checkAvailability(Content cnt) {
        // Content is available only if its flag is set and the current time falls strictly between
        // the start and end dates. A missing date sets no limit on that side.
        boolean avl = true;
        avl = avl && cnt.getIsAvailable();
        Calendar startDate = cnt.getStartDate();
        Calendar endDate = cnt.getEndDate();
        Calendar now = Calendar.getInstance();

        if (startDate != null)
            avl = avl && startDate.before(now);
        if (endDate != null)
            avl = avl && endDate.after(now);
        return avl;
    }

    /**
     * Check the availability status of a content with option to recursively check
     * parent availability status.
     *
     * @param cnt               A <code>Content</code> object
     * @param checkParentFolder A boolean to indicate whether to recursively check parent availability
     * @return a boolean <code>true</code> if content is available
     */
    public static boolean checkAvailability(Content cnt, boolean checkParentFolder) {
        if (checkParentFolder) {
            boolean avl;
            // The loop walks up the parents until one is unavailable or there is no parent left.
            // It returns false if the item or any ancestor fails the check on its own values.
            do {
                avl = checkAvailability(cnt);
                cnt = cnt.getParent();
            } while (avl && cnt != null);
            return avl;
        }
        return checkAvailability(cnt);
    }

    /**
     * Checks a user's visibility of a content
     *
     * @param contentId         the Id of the content to be checked
     * @param userId            the id of the user being checked; the context user when null
     * @param checkParentFolder a boolean to indicate whether to recursively check parent availability
     * @return one of the ContentVisiblity values describing the user visibility of the content.
     */
    public static Content.ContentVisibility checkVisibility(Id contentId, Id userId, boolean checkParentFolder) throws PersistenceException {
        // A null user means the user of the current context.
        if (userId == null) {
            ContextManager cm = ContextManagerFactory.getInstance();
            userId = cm.getContext().getUserId();
        }
        ContentDbLoaderEx loader = ContentDbLoaderEx.Default.getInstance();
        return loader.userContentAccessStatus(contentId, userId, checkParentFolder);
    }

}
