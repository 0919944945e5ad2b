/*
 * Maps a user's course message box to a directory under the course's messaging directory and each
 * of its folders to a subdirectory. initMessageBox creates the inbox, sent and conversation
 * directories; getFolders lists the subdirectories that exist, turning inbox and sent into the
 * box's system folders and every other directory into a folder labelled from its label file.
 * Personal folders get a new UUID as directory name with the user's label written beside them, and
 * are deleted by removing the whole directory once the name is checked to be a direct child that
 * is neither a system nor the conversation directory.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.user.User;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A flat-file message box is the directory "[course root]/messaging/users/[user id]"; each folder is
 * a directory in it. A personal folder's directory has a generated name and keeps its label in the
 * file {@value #LABEL_FILE}.
 */
public class FlatFileMessageBoxPersistence implements MessageBoxPersistence
{
  /** The file of a personal folder's directory that holds the folder's label. */
  public static final String LABEL_FILE = ".label";

  /**
   * @return the directory of the box
   */
  public static File getMessageBoxDirectory(MessageBox box)
  {
    // Any failure to resolve the course directory becomes an unchecked
    // PersistenceRuntimeException, which is why initMessageBox catches RuntimeException.
    try
    {
      CourseFileManager mgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
      return new File(mgr.getMessagingDirectory(box.getCourse().getCourseId()),
                      MessageBox.getMessageBoxDirPathInCourse(box.getOwner().getId()));
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("Failed to resolve the message box directory", e);
    }
  }

  /**
   * Makes the box of the user with its inbox, sent and conversation directories.
   */
  @Override
  public MessageBox initMessageBox(User user, Course course) throws MessageLoadingException
  {
    try
    {
      MessageBox box = new MessageBox(user, course, new FlatFilePersistenceFactory());
      File dir = getMessageBoxDirectory(box);
      // Creating the directories up front lets getFolders find inbox and sent before any message
      // has arrived.
      FileUtilEx.mkdirs(new File(dir, MessageBox.FolderType.Inbox.getDirectoryName()));
      FileUtilEx.mkdirs(new File(dir, MessageBox.FolderType.Sent.getDirectoryName()));
      FileUtilEx.mkdirs(new File(dir, FlatFileConversationPersistence.CONVERSATION_DIR_NAME));
      return box;
    }
    catch (RuntimeException e)
    {
      // Runtime failures, including those of directory resolution, become the checked loading
      // exception.
      throw new MessageLoadingException("Failed to initialize the message box", e);
    }
  }

  /**
   * @return a folder for each directory of the box, by directory name
   */
  @Override
  public Map<String, MessageFolder> getFolders(MessageBox box) throws MessageLoadingException
  {
    // A TreeMap orders the folders by directory name, so the listing order is stable.
    Map<String, MessageFolder> folders = new TreeMap<>();
    File[] dirs = getMessageBoxDirectory(box).listFiles(File::isDirectory);
    // A box whose directory does not exist yet yields an empty map rather than an error.
    if (null == dirs)
    {
      return folders;
    }
    for (File dir : dirs)
    {
      String name = dir.getName();
      // Inbox and sent map to the box's own system folder objects; every other directory, the
      // conversation directory included, becomes a labelled folder.
      switch (MessageBox.FolderType.getByDirectoryName(name))
      {
        case Inbox:
          folders.put(name, box.getInboxFolder());
          break;
        case Sent:
          folders.put(name, box.getSentFolder());
          break;
        default:
          folders.put(name, new MessageFolder(box, name, readLabel(dir), new FlatFileCourseMessageFolderPersistence()));
      }
    }
    return folders;
  }

  /**
   * Falls back to the directory name when there is no label file or it cannot be read; surrounding
   * whitespace is trimmed.
   */
  private static String readLabel(File dir)
  {
    File labelFile = new File(dir, LABEL_FILE);
    try
    {
      return FileUtil.exists(labelFile) ? new String(Files.readAllBytes(labelFile.toPath()), StandardCharsets.UTF_8).trim()
                                         : dir.getName();
    }
    catch (IOException e)
    {
      return dir.getName();
    }
  }

  /**
   * @return the folders of the box that are neither system folders nor the conversation directory
   */
  @Override
  public List<MessageFolder> loadPersonalFolders(MessageBox box) throws MessageLoadingException
  {
    List<MessageFolder> personal = new ArrayList<>();
    for (MessageFolder folder : getFolders(box).values())
    {
      // The conversation directory shows up as a non-system folder in getFolders, so it is left
      // out by name here.
      if (folder.getIsPersonalFolder() && !FlatFileConversationPersistence.CONVERSATION_DIR_NAME.equals(folder.getName()))
      {
        personal.add(folder);
      }
    }
    return personal;
  }

  @Override
  public MessageFolder createPersonalFolder(MessageBox box, String label) throws MessagePersistingException
  {
    // The directory name is a new UUID, so labels may repeat or hold any characters without
    // clashing with other folders or forming paths; the label lives only as file content.
    String name = UuidFactory.createUuid();
    File dir = new File(getMessageBoxDirectory(box), name);
    try
    {
      FileUtilEx.mkdirs(dir);
      // Written as UTF-8, the charset readLabel decodes with.
      Files.write(new File(dir, LABEL_FILE).toPath(), label.getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException | RuntimeException e)
    {
      throw new MessagePersistingException("Failed to create the personal folder " + label, e);
    }
    return new MessageFolder(box, name, label, new FlatFileCourseMessageFolderPersistence());
  }

  /**
   * Deletes the personal folder's directory with the messages in it; system folders stay.
   */
  @Override
  public void deletePersonalFolder(MessageBox box, String name) throws MessagePersistingException
  {
    MessageBox.FolderType type = MessageBox.FolderType.getByDirectoryName(name);
    // Inbox, sent and the conversation directory are refused by name before any path is built.
    if (type != MessageBox.FolderType.Custom || FlatFileConversationPersistence.CONVERSATION_DIR_NAME.equals(name))
    {
      throw new MessagePersistingException("Not a personal folder: " + name);
    }
    File boxDir = getMessageBoxDirectory(box);
    File dir = new File(boxDir, name);
    // The name must resolve to a direct child of the box directory: for "sub/x" the parent is
    // boxDir/sub, and "." or ".." are refused, so the recursive delete stays inside the box.
    if (!boxDir.equals(dir.getParentFile()) || ".".equals(dir.getName()) || "..".equals(dir.getName()))
    {
      throw new MessagePersistingException("Not a personal folder: " + name);
    }
    // A folder that is already gone counts as deleted; only an existing directory that cannot be
    // removed is an error.
    if (FileUtil.exists(dir) && !FileUtilEx.deleteRecursively(dir))
    {
      throw new MessagePersistingException("Failed to delete the personal folder " + name);
    }
  }

  @Override
  public void deletePersonalFolders(MessageBox box, Collection<String> names) throws MessagePersistingException
  {
    // Deletes in iteration order and stops at the first failure, so folders before it stay
    // deleted.
    for (String name : names)
    {
      deletePersonalFolder(box, name);
    }
  }
}
