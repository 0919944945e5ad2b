/*
 * Ties topic subscribers to the extension registry's lifecycle. Each extension registered at the
 * topic subscriber point is looked up and registered on the message bus, and it is unregistered
 * when its extension is removed. Events for other extension points are ignored.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

public class ActiveMQTopicSubscriberListener extends AbstractExtensionLifecycleListener
{
    @Override
    public void extensionRegistered(String extensionPoint, String extensionId)
    {
        // The constant is on the left, so a null extension point is ignored rather than throwing.
        if (ActiveMQTopicSubscriberExtension.EXTENSION_POINT.equals(extensionPoint))
        {
            ActiveMQTopicSubscriberExtension handler = (ActiveMQTopicSubscriberExtension) ExtensionRegistryFactory
                    .getInstance().getExtension(extensionId);
            handler.register();
        }
    }

    @Override
    public void extensionUnregistered(String extensionPoint, String extensionId)
    {
        if (ActiveMQTopicSubscriberExtension.EXTENSION_POINT.equals(extensionPoint))
        {
            ActiveMQTopicSubscriberExtension handler = (ActiveMQTopicSubscriberExtension) ExtensionRegistryFactory
                    .getInstance().getExtension(extensionId);
            handler.unregister();
        }
    }
}
