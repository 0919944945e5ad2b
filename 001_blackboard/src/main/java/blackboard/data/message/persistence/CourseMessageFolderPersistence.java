package blackboard.data.message.persistence;

import blackboard.data.message.MessageFolder;

/**
 * Gives a message folder its storage object.
 */
public interface CourseMessageFolderPersistence
{
  /**
   * @return the storage object of the folder: its directory (flat file) or its course_msg_folder
   *         row (relational)
   */
  Object getFolderImpl(MessageFolder folder);
}
