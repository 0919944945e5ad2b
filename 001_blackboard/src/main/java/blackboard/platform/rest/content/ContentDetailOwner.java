package blackboard.platform.rest.content;

import blackboard.data.content.ForumAttacherAction;
import blackboard.persist.Id;
import blackboard.platform.goal.GoalAlignmentData;
import blackboard.platform.rest.file.FileAttachmentsTORest;

import java.util.List;

/**
 * What a request to create or update a content item carries besides the handler's own details:
 * aligned goals, file attachment changes, what to do with an attached forum and the group and
 * availability settings the forum follows. A null value means "leave unchanged".
 */
public interface ContentDetailOwner
{
  List<? extends GoalAlignmentData> getAlignedGoals();

  FileAttachmentsTORest getFileAttachments();

  ForumAttacherAction getForumAttacherAction();

  /**
   * Boxed, like the other getters' results, so that null can mean "leave unchanged".
   */
  Boolean getIsGroupContent();

  Boolean getContentAvailable();

  /**
   * Null leaves the group assignment as it is.
   */
  List<Id> getAssignedGroupIds();
}
