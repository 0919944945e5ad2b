/*
 * Defines the callbacks for course message events: a send yields a pending operation that gathers
 * recipients and their folders before execute runs, while a deletion is reported directly.
 */
package blackboard.data.message;

import blackboard.data.user.User;
import blackboard.platform.events.EventHandler;

public interface CourseMessageEventHandler extends EventHandler
{
  public static final String EXTENSION_POINT = "blackboard.platform.courseMessageEventHandler";

  PendingOperation messageSent(Message message);

  void messageDeleted(Message message);


  interface PendingOperation
  {
    void appendRecipient(User user, MessageFolder recipientFolder);

    void execute();
  }
}
