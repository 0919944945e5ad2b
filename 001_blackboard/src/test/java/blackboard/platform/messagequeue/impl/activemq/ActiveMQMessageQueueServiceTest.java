/*
 * Registers a handler that stores received messages in a blocking queue. It then sends one message
 * with a single property and waits for that message to arrive.
 */
package blackboard.platform.messagequeue.impl.activemq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import blackboard.platform.BbServiceManager;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueService;
import blackboard.test.PlatformTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A message sent to a queue reaches the queue's handler through the embedded broker.
 */
class ActiveMQMessageQueueServiceTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void sendAndHandle() throws Exception
  {
    BlockingQueue<MessageQueueMessage> received = new LinkedBlockingQueue<>();
    MessageQueue queue = BbServiceManager.safeLookupService(MessageQueueService.class).getQueue("kcore.test.queue");
    // The handler only stores messages; the test thread waits on the blocking queue.
    queue.setMessageHandler(received::add);
    try
    {
      MessageQueueMessage message = new MessageQueueMessage();
      message.set("greeting", "hello");
      queue.sendMessage(message);

      // Waits up to 30 seconds; null means nothing arrived, and the next assertion fails.
      MessageQueueMessage got = received.poll(30, TimeUnit.SECONDS);
      assertNotNull(got);
      assertEquals("hello", got.get("greeting"));
    }
    finally
    {
      // The handler is removed even when an assertion fails.
      queue.removeMessageHandler();
    }
  }
}
