package blackboard.platform.proxytool.dao;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An event for a proxy tool server that could not be sent, kept until the server can be reached:
 * the link type to call, its arguments and the course, content and content handler it concerns.
 */
public class DeferredEvent implements Serializable
{
  /**
   * Events are stored by Java serialization, so this id must stay fixed for stored event files to
   * read back; incompatible field changes make them unreadable.
   */
  private static final long serialVersionUID = 1L;

  /** Link type of the event, e.g. "course-copied". */
  public String deferLinkType;

  /** Arguments sent with the event. */
  public HashMap<String, String> deferArgs;

  /** External id of the course the event concerns, or null. */
  public String courseId;

  /** External id of the content item the event concerns, or null. */
  public String contentId;

  /** Handle of the content handler whose link is called, or null. */
  public String contentHandlerHandle;

  @Override
  public String toString()
  {
    return "DeferredEvent[" + deferLinkType + ", course=" + courseId + ", content=" + contentId + "]";
  }
}
