/*
 * Holds the attribute keys under which MessageStatus stores each of its fields; its constructor,
 * getters and setters all read and write through these same strings, so changing a value changes
 * the key on every side.
 */
package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * The <code>MessageStatusDef</code> interface is used by persistence maps. Provides the attribute names
 * of <code>MessageStatus</code>.
 */
@PublicAPI
@Prerelease
public interface MessageStatusDef extends BbObjectDef
{
  public static final String ANCESTOR_DISTANCE = "Ancestor_Distance";
  public static final String ANCESTOR = "Ancestor";
  public static final String PARENT_POSITION = "Parent_Position";
  public static final String READ_IND = "Read_Ind";
  public static final String IMPORTANT_IND = "Important_Ind";
  public static final String ATTACHMENT_IND = "Attachment_Ind";
  public static final String SUBSCRIBED_IND = "Subscribed_Ind";
  public static final String TOPIC = "topic";
  /**
   * MessageStatus starts this count at -1, and its getter maps only null to 0, so a fresh object
   * reports -1.
   */
  public static final String NUMBER_OF_CHILDREN = "number_of_children";
  /**
   * The MessageStatus constructor never sets this key, so its getter returns 0 until a value is
   * set.
   */
  public static final String NUMBER_OF_READ_CHILDREN = "number_of_read_children";
  public static final String NUMBER_OF_CHILDREN_NODRAFT = "number_of_children_nodraft";
  public static final String TOTAL_VIEWS = "Total_Views";
  /**
   * Stored as BigDecimal by the constructor and the BD setter, but the deprecated setter writes a
   * double under this key.
   */
  public static final String AVERAGE_RATING = "Average_Rating";
  /**
   * This count and READ_COUNT exclude the message itself: with a total of 4, a read count of 2 and
   * the message unread, the unread count of self and children is 5 - 2 = 3.
   */
  public static final String TOTAL_COUNT = "TotalCount";
  public static final String READ_COUNT = "ReadCount";
  public static final String UNREAD_REPLIES_TO_ME_COUNT = "UnreadRepliesToMeCount";  
}
