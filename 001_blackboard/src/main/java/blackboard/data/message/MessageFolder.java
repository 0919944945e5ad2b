package blackboard.data.message;

import blackboard.data.message.persistence.CourseMessageFolderPersistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A folder of a user's message box: one of the system folders (inbox, sent) or a personal folder.
 * The folder's storage object ({@link #getFolderImpl()}) comes from its folder persistence: a
 * directory for flat-file boxes, a course_msg_folder row for relational ones.
 */
public class MessageFolder
{
  private final MessageBox _box;
  private final String _name;
  private final String _label;
  private final CourseMessageFolderPersistence _persistence;
  private Object _folderImpl;

  /**
   * @param box the box the folder belongs to
   * @param name the folder's name: the directory name of a system folder ("inbox", "sent"), or
   *          the name the persistence gave a personal folder
   * @param label the folder's display label
   * @param persistence the folder persistence of the box's implementation
   */
  public MessageFolder(MessageBox box, String name, String label, CourseMessageFolderPersistence persistence)
  {
    _box = box;
    _name = name;
    _label = label;
    _persistence = persistence;
  }

  public MessageBox getMessageBox()
  {
    return _box;
  }

  public String getName()
  {
    return _name;
  }

  public String getLabel()
  {
    return _label;
  }

  /**
   * @return whether this is the inbox or the sent folder
   */
  public boolean getIsSystemFolder()
  {
    // The check is by name only. Any folder whose name equals the inbox or sent directory name
    // counts as a system folder.
    return MessageBox.FolderType.Inbox.getDirectoryName().equals(_name)
           || MessageBox.FolderType.Sent.getDirectoryName().equals(_name);
  }

  public boolean getIsPersonalFolder()
  {
    return !getIsSystemFolder();
  }

  /**
   * @return the storage object of the folder, made by the folder persistence on first use
   */
  public Object getFolderImpl()
  {
    // The result is cached after the first call. A null result means the persistence is asked
    // again next time.
    if (null == _folderImpl)
    {
      _folderImpl = _persistence.getFolderImpl(this);
    }
    return _folderImpl;
  }

  /**
   * @return the messages of the folder, oldest first
   */
  public List<Message> getMessageList()
  {
    // Messages are loaded fresh through a new persistence instance on every call, and nothing is
    // cached.
    Map<String, Message> messages = _box.getNewCourseMessagePersistenceInstance().loadMessages(this, null);
    List<Message> list = new ArrayList<>(messages.values());
    // Messages without a creation date come first. List.sort is stable, so messages with equal
    // dates keep the map's order.
    list.sort(Comparator.comparing(Message::getDateCreated, Comparator.nullsFirst(Comparator.naturalOrder())));
    return list;
  }

  @Override
  public String toString()
  {
    return "MessageFolder[" + _name + "]";
  }
}
