/*
 * Each public method wraps its arguments in a lambda and passes it, with a short event label, to
 * one private dispatch routine. dispatch asks the extension registry for the handlers afresh on
 * every event, so no handler list is cached here. It calls the handlers one after another on the
 * calling thread. The single shared instance is reached through Factory.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Passes assignment events on to every {@link AssignmentEventHandler} bound to
 * {@link AssignmentEventHandler#EXTENSION_POINT}. A failing handler is logged and does not keep
 * the others from being told.
 */
public class AssignmentEventManager
{
  /**
   * Gets the shared instance.
   */
  public static final IFactory<AssignmentEventManager> Factory = SingletonFactory.getFactory(new AssignmentEventManager());

  /**
   * The label serves only the error log; the call is applied to each handler in the order the
   * registry's collection yields them.
   */
  private void dispatch(String event, Consumer<AssignmentEventHandler> call)
  {
    Collection<AssignmentEventHandler> handlers =
        ExtensionRegistryFactory.getInstance().getExtensions(AssignmentEventHandler.EXTENSION_POINT);
    for (AssignmentEventHandler handler : handlers)
    {
      try
      {
        call.accept(handler);
      }
      catch (Throwable t)
      {
        // The catch also takes Errors; ExceptionUtil.checkForThreadDeath sees each caught
        // Throwable before it is logged and the loop goes on.
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError("Assignment event handler failed on " + event, t);
      }
    }
  }

  /**
   * oldContent and oldGradableItem are passed on as given, null included.
   */
  public void handleAssignmentOperation(AssignmentEventHandler.Operation operation, Content content,
                                        GradableItem gradableItem, Content oldContent, GradableItem oldGradableItem,
                                        boolean isGroupAssignment, boolean groupsChanged)
  {
    // The label carries the Operation, so a failure on a MODIFY call logs "Assignment event
    // handler failed on assignment MODIFY".
    dispatch("assignment " + operation, h -> h.handleAssignmentOperation(operation, content, gradableItem, oldContent,
                                                                          oldGradableItem, isGroupAssignment,
                                                                          groupsChanged));
  }

  public void handleAssignmentAttemptSubmission(Content content, GradableItem gradableItem, AttemptDetail attempt)
  {
    dispatch("attempt submission", h -> h.handleAssignmentAttemptSubmission(content, gradableItem, attempt));
  }

  public void handleAssignmentDraftSaved(Content content, GradableItem gradableItem, AttemptDetail attempt)
  {
    dispatch("draft saved", h -> h.handleAssignmentDraftSaved(content, gradableItem, attempt));
  }

  public void handleGroupAssignmentAttemptSubmission(GroupAttempt groupAttempt, CourseMembership courseMembership,
                                                     Content content)
  {
    // Group events pass a GroupAttempt and a CourseMembership instead of a GradableItem and an
    // AttemptDetail.
    dispatch("group attempt submission",
             h -> h.handleGroupAssignmentAttemptSubmission(groupAttempt, courseMembership, content));
  }

  public void handleGroupAssignmentDraftSaved(GroupAttempt groupAttempt, CourseMembership courseMembership,
                                              Content content)
  {
    dispatch("group draft saved", h -> h.handleGroupAssignmentDraftSaved(groupAttempt, courseMembership, content));
  }
}
