/*
 * Fans course message events out to every handler registered under the handler extension point. A
 * send is prepared by asking each handler for its own pending operation, then wrapping those in
 * one composite whose appendRecipient and execute forward to them in handler order. A deletion is
 * passed straight to each handler.
 */
package blackboard.data.message;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.platform.events.BaseEventManager;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class CourseMessageEventManager extends BaseEventManager<CourseMessageEventHandler>
{
  public static final IFactory<CourseMessageEventManager> Factory = SingletonFactory.getFactory(new CourseMessageEventManager());

  @Override
  protected String getExtensionName()
  {
    return CourseMessageEventHandler.EXTENSION_POINT;
  }

  public CourseMessageEventHandler.PendingOperation prepareToHandleMessageSent(Message sentMsg)
  {
    // Each handler's messageSent runs now, at prepare time. A handler may return null, and the
    // forwarding methods below skip those.
    final List<CourseMessageEventHandler.PendingOperation> operations = getHandlers()
      .stream()
      .map(handler -> handler.messageSent(sentMsg))
      .collect(Collectors.toList());

    return new CourseMessageEventHandler.PendingOperation()
    {
      @Override
      public void appendRecipient(User user, MessageFolder folder)
      {
        operations
          .stream()
          .filter(Objects::nonNull)
          .forEach(op -> op.appendRecipient(user, folder));
      }

      @Override
      public void execute()
      {
        operations
          .stream()
          .filter(Objects::nonNull)
          .forEach(CourseMessageEventHandler.PendingOperation::execute);
      }
    };
  }

  public void handleMessageDeleted(Message deletedMsg)
  {
    for (CourseMessageEventHandler handler : getHandlers())
    {
      handler.messageDeleted(deletedMsg);
    }
  }
}
