package blackboard.platform.gradebook2.event;

import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.List;

/**
 * Allows subscribing logic to handle overdue items events
 */
public interface ItemsOverdueEventHandler {
    /**
     * Extension point id under which implementations of this handler are registered.
     */
    String EXTENSION_POINT = "blackboard.platform.itemsOverdueEventHandler";

    /**
     * Allows subscribers to take action on overdue items
     * @param notificationItems overdue notification items
     */
    void handleOverdueItems(List<NotificationItem> notificationItems);
}
