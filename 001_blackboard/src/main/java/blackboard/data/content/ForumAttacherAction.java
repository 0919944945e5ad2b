package blackboard.data.content;

/**
 * What a save does with the discussion forum attached to a content item.
 */
public enum ForumAttacherAction
{
  /** Attach a forum. */
  ADD,
  /** Detach the attached forum. */
  DELETE
}
