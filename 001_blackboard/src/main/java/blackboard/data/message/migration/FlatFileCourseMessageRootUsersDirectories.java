/*
 * Collects flat file messaging users directories and returns them sorted newest first by last
 * modified time. It either walks the course file root for every course or asks the course file
 * manager for one course. Each load method refills the _messageUserDirectories field, sorts it and
 * returns it. A later call replaces the field rather than altering a list already returned.
 * Failures are logged and rethrown as RuntimeException.
 */
package blackboard.data.message.migration;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds the flat file messaging users directories of courses, sorted with the most recently modified first.
 *
 */
public class FlatFileCourseMessageRootUsersDirectories
{
  private List<File> _messageUserDirectories;
  /**
   * Files.find counts the start directory as depth 0, so a match such as root/x/messaging/users,
   * at depth 3, is the deepest reached.
   */
  private static final int MAX_DIRECTORIES_DEEP = 3;
  private static final String VI_DATA_DIRECTORY = "1";

  /**
   * Walks the directory tree of the course root, up to MAX_DIRECTORIES_DEEP levels, looking for all messaging users directories
   */
  private void findAllMessagingUsersDirectories() throws FileSystemException, IOException
  {
    CourseFileManager courseFileMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    // Only the subdirectory named by VI_DATA_DIRECTORY under the course file root is searched.
    File courseRootDir = new File(courseFileMgr.getRootDirectory(), VI_DATA_DIRECTORY);
    // Any path, file or directory, whose string ends with separator, messaging, separator, users
    // is kept.
    _messageUserDirectories = Files.find(Paths.get(courseRootDir.toURI()),MAX_DIRECTORIES_DEEP, (path, attributes) -> path.toString().endsWith(File.separatorChar + "messaging" + File.separatorChar + "users"))
        .map(Path::toFile)
        .collect(Collectors.toList());
  }


  private void sortMessagingUsersDirectoriesByMostRecentlyModifiedDate()
  {
    // The comparator compares the second file to the first, so larger times come first. For
    // example, times 200 and 100 sort as 200, 100. Files that no longer exist report 0 and sort
    // last.
    Collections.sort(_messageUserDirectories, (usersDir1, usersDir2) -> Long.valueOf(usersDir2.lastModified()).compareTo(usersDir1.lastModified()));
  }

  public List<File> loadAllCourseMessageUserRootDirectories()
  {
    try
    {
      findAllMessagingUsersDirectories();
      sortMessagingUsersDirectoriesByMostRecentlyModifiedDate();
    }
    catch (Exception e)
    {
      MigrationLogHelper.logError("Failed to init FlatFileCourseMessageDirectories", e);
      // Callers get either the full sorted list or an exception, never a partial list.
      throw new RuntimeException(e);
    }
    return _messageUserDirectories;
  }

  public List<File> loadCourseMessageUserRootDirectories(String courseIdToMigrate)
  {
    if(StringUtil.isEmpty(courseIdToMigrate))
    {
      // An empty id returns a new empty list without touching the field or the file system.
      return new ArrayList<>();
    }
    try
    {
      findSpecifiedMessagingUsersDirectories(courseIdToMigrate);
      sortMessagingUsersDirectoriesByMostRecentlyModifiedDate();
    }
    catch (Exception e)
    {
      MigrationLogHelper.logError("Failed to load specified course messaging user directories", e);
      throw new RuntimeException(e);
    }
    return _messageUserDirectories;
  }

  /**
   * Looks up the messaging users directory of just the given course instead of walking the whole course root.
   */
  private void findSpecifiedMessagingUsersDirectories(String courseIdToMigrate) throws FileSystemException
  {
    _messageUserDirectories = new ArrayList<>();
    CourseFileManager courseFileMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
    if(StringUtil.notEmpty(courseIdToMigrate))
    {
      // The users directory is taken as the child of the messaging directory that the file manager
      // gives for this id.
      File messagingUsersDir = new File(courseFileMgr.getMessagingDirectory(courseIdToMigrate), "users");
      //only add the directory if it exists
      if(FileUtil.exists(messagingUsersDir))
      {
        // The list holds at most one entry, so the sort that follows cannot reorder it.
        _messageUserDirectories.add(messagingUsersDir);
      }
    }
  }


}
