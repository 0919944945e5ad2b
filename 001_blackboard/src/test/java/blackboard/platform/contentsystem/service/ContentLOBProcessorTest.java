/*
 * Builds a course row with a fixed course id, then saves an HTML text that points at a file
 * uploaded under the data folder. It checks that the file service moves that file into the
 * course's content system folder and rewrites the link in the text. The saved text then goes to
 * the resource link manager, which records one link per embedded path under a parent Id; the links
 * are loaded, checked and removed again. The course's primary key, read once before the test, ties
 * the links to the course.
 */
package blackboard.platform.contentsystem.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.Location;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.test.PlatformTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Files embedded in a text are moved into the content system (the stand-in's folder store), and the
 * links of the saved text to them are kept by CSResourceLinkDAO.
 */
class ContentLOBProcessorTest
{
  private static final String COURSE_ID = "h5pai-cs";
  private static Id _courseId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ((ContextImpl) ContextManagerFactory.getInstance().getContext())
        .setSession(BbSessionManagerServiceExFactory.getInstance().createSession());
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // Removing any earlier row with the same course id first lets the fixed id be inserted again
      // on each run, and keeps the lookup below to a single row.
      stmt.executeUpdate("DELETE FROM course_main WHERE course_id = '" + COURSE_ID + "'");
      stmt.executeUpdate("INSERT INTO course_main (course_id, course_name) VALUES ('" + COURSE_ID + "', 'CS')");
      try (ResultSet rs = stmt.executeQuery("SELECT pk1 FROM course_main WHERE course_id = '" + COURSE_ID + "'"))
      {
        // The row was just inserted, so next() is expected to find it; its pk1 becomes the course
        // Id that the links are stored under.
        rs.next();
        _courseId = Id.generateId(Course.DATA_TYPE, rs.getLong(1));
      }
    }
    finally
    {
      // The connection goes back to the manager even when a statement fails; the try block closes
      // the statement before this runs.
      cm.releaseConnection(con);
    }
  }

  /** Where the editor left the embedded files of a text: a local folder, going to a course folder. */
  private static Location embeddedIn(File dir)
  {
    // Only the embedded directory and the course folder path carry values; the URL stub is null
    // and each flag is false.
    return new Location()
    {
      public String getEmbeddedFileDirectory() { return dir.getPath(); }
      // This path has no leading slash, while the stored path checked in the test starts with one.
      public String getCSLocationForEmbeddedLocalFiles() { return "courses/" + COURSE_ID + "/embedded"; }
      public String getFileUrlStub() { return null; }
      public boolean getUsesPrivateDocumentsForEmbeddedFiles() { return false; }
      public boolean getSaveAsArtifact() { return false; }
      public boolean useCSLocationForPrivateDocuments() { return false; }
      public boolean useMathImageDir() { return false; }
    };
  }

  @Test
  void embeddedFilesMoveToTheContentSystemAndAreLinked() throws Exception
  {
    // the editor's upload: a file under the data folder, named by its path in the text
    File dir = Files.createTempDirectory("embedded").toFile();
    String name = "diagram-" + System.nanoTime() + ".png";
    // With a name of diagram-42.png, the file is expected at
    // /courses/h5pai-cs/embedded/diagram-42.png.
    String stored = "/courses/" + COURSE_ID + "/embedded/" + name;
    // The upload lies under the data directory, not in the temporary folder; the img src in the
    // text gives its path relative to that directory.
    File upload = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "h5pai-upload/" + name);
    upload.getParentFile().mkdirs();
    Files.write(upload.toPath(), new byte[] { 1, 2, 3 });
    FormattedText body = new FormattedText("<p>See <img src=\"/h5pai-upload/" + name + "\" /></p>",
                                           FormattedText.Type.HTML);

    FormattedText saved = FileSystemServiceFactory.getInstance().processEmbeddedFiles(embeddedIn(dir), body);

    // In the saved text, the link is the marker string followed directly by the stored path; the
    // whole text is passed as the failure message.
    assertTrue(saved.getText().contains("@X@EmbeddedFile.requestUrlStub@X@bbcswebdav" + stored), saved.getText());
    assertFalse(upload.exists(), "the upload moved into the content system");
    // processEmbeddedFiles must also remove the temporary folder that embeddedIn pointed at.
    assertFalse(dir.exists(), "the embedded folder is cleaned up");
    assertFalse(ResourceUtil.inPrivateStorage(stored));
    // The relative link drops the /courses/<course id> prefix, giving /embedded/diagram-42.png for
    // the name above.
    assertEquals("/embedded/" + name, ResourceUtil.getRelativeLink(COURSE_ID, new File(stored)));

    // The parent Id is generated and never inserted; it only groups the links.
    Id parentId = Id.generateId(CSResourceLink.DATA_TYPE, 4242);
    List<String> linked = ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
        .registerEmbeddedResourceLinks(_courseId, parentId, saved);
    // The text has one embedded file, so exactly one path is registered.
    assertEquals(List.of(stored), linked);
    CSResourceLinkDAO dao = new CSResourceLinkDAO();
    List<CSResourceLink> links = dao.loadByCourseIdAndParentId(_courseId, parentId);
    assertEquals(1, links.size());
    assertEquals(parentId, links.get(0).getParentId());
    assertTrue(dao.existsByCourseIdAndResourceId(_courseId, links.get(0).getResourceId(), 0));

    // Unregistering by course and parent removes every link loaded above.
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(_courseId, parentId);
    assertTrue(dao.loadByCourseIdAndParentId(_courseId, parentId).isEmpty());
  }
}
