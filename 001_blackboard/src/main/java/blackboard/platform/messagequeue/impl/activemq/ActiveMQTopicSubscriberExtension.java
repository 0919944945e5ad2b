package blackboard.platform.messagequeue.impl.activemq;

/**
 * Defines the interface for Active MQ Topic Subscribers
 */
public interface ActiveMQTopicSubscriberExtension
{
    /**
     * Extensions registered at this point are registered and unregistered by
     * ActiveMQTopicSubscriberListener.
     */
    String EXTENSION_POINT = "blackboard.platform.activeMQTopicSubscriber";

    /**
     * Registers the topic subscriber.
     */
    void register();

    /**
     * Unregisters the topic subscriber.
     */
    void unregister();
}
