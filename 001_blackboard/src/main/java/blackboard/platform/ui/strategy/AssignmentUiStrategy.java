package blackboard.platform.ui.strategy;

import blackboard.persist.Id;

/**
 * How the assignment pages render for one kind of course: where they return to, and which parts
 * of the form they show.
 */
public interface AssignmentUiStrategy extends UiStrategy
{
  /** @return the page to return to after editing the given content item */
  String getReturnUrl( Id targetContentId );

  /** @return whether the form shows the due date */
  boolean getShouldRenderDueDate();

  /** @return whether the form shows the recipients */
  boolean getShouldRenderRecipients();

  /** @return the mode of the file picker for attachments */
  String getFilePickerMode();
}
