package blackboard.data.message.persistence;

import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Creates message boxes and keeps their folders (flat file or relational).
 */
public interface MessageBoxPersistence
{
  /**
   * @return the box of the user in the course, with its system folders in place
   */
  MessageBox initMessageBox(User user, Course course) throws MessageLoadingException;

  /**
   * @return all folders of the box by folder name
   */
  Map<String, MessageFolder> getFolders(MessageBox box) throws MessageLoadingException;

  /**
   * Only the folders the user made: neither system folders nor any store-internal folder.
   */
  List<MessageFolder> loadPersonalFolders(MessageBox box) throws MessageLoadingException;

  /**
   * The label is what the user sees; the folder's name is chosen by the store.
   */
  MessageFolder createPersonalFolder(MessageBox box, String label) throws MessagePersistingException;

  /**
   * Takes the folder's name, not its label.
   */
  void deletePersonalFolder(MessageBox box, String name) throws MessagePersistingException;

  /**
   * Each name is handled as by deletePersonalFolder.
   */
  void deletePersonalFolders(MessageBox box, Collection<String> names) throws MessagePersistingException;
}
