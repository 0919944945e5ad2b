/*
 * Walks the file system service obtained from its factory. It checks which manager class is
 * returned for the course, content and user data types, and that a course's root folder lies under
 * the virtual installation's data folder. It also checks that a file in that folder maps to an
 * existing recycle-bin directory, and that the session-folder helpers round-trip a new session's
 * web path.
 */
package blackboard.platform.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.filesystem.manager.UserFileManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The file system service of the service config hands out the file managers of its file-managers
 * config, keeps course files under the virtual installation's data folder and maps them to the
 * recycle bin; a session's folder is found back from its web path.
 */
class FileSystemServiceImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void fileManagersFoldersAndSessionFolders() throws Exception
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    assertInstanceOf(CourseFileManager.class, fss.getFileManager(Course.DATA_TYPE));
    assertInstanceOf(CourseContentFileManager.class, fss.getFileManager(Content.DATA_TYPE));
    assertInstanceOf(UserFileManager.class, fss.getFileManager(User.DATA_TYPE));

    CourseFileManager courses = (CourseFileManager) fss.getFileManager(Course.DATA_TYPE);
    // The course id string is passed directly; no course is created for it.
    File courseDir = courses.getRootDirectory("FS-COURSE");
    assertTrue(courseDir.getPath().startsWith(fss.getVIDataDirectory().getPath()), courseDir.getPath());
    // The file below the course folder is only a path; the test checks that the returned recycle
    // folder exists and has recyclebin in its path.
    File recycled = fss.getRecycleDirectory(new File(courseDir, "folder/a.txt"));
    assertTrue(recycled.isDirectory());
    assertTrue(recycled.getPath().contains("recyclebin"), recycled.getPath());

    BbSession session = BbSessionManagerServiceExFactory.getInstance().createSession();
    String webPath = SessionFolderUtil.getWebFolderPath(session);
    assertTrue(webPath.startsWith(SessionFolderUtil.SESSION_WEB_ROOT), webPath);
    // A file path below the session's web folder is accepted as belonging to that session.
    assertTrue(SessionFolderUtil.validateSessionId(webPath + "file.txt", session));
    // The folder path and any deeper path such as x/y yield the same session id.
    assertEquals(SessionFolderUtil.parseSessionId(webPath), SessionFolderUtil.parseSessionId(webPath + "x/y"));
  }
}
