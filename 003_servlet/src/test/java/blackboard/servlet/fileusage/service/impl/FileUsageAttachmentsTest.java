/*
 * Inserts a course row with a run-specific batch id, then drives FileUsageManagerImpl with a
 * recording Tool callback. upload writes a file into a folder and wraps the encrypted folder path
 * and the file name in the REST attachment object that the save methods read. The first test saves
 * to the course files and to the private documents under a parent id, then checks the callback
 * entries, the stored content and the resource link. The second test runs inside
 * RequestSessionFilter for a new user's session, keeps an upload in guest session storage, saves
 * it by its id, and then checks that another user is refused.
 */
package blackboard.servlet.fileusage.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.file.FileAttachmentsTORest;
import blackboard.platform.rest.file.attachment.UltraFileAttachmentCallback;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.RequestSessionFilter;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Attachments of an item are saved through FileUsageManagerImpl into the content system: uploads
 * left in an encrypted temporary folder go to the course files or to the private documents (linked
 * to the item), and an upload kept with a session is found again by its upload id only by its
 * creator.
 */
class FileUsageAttachmentsTest
{
  /**
   * Course loaded once from the inserted row and shared by both tests; its course id names the
   * store folders.
   */
  private static Course _course;

  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
    // nanoTime makes the course id and batch uid differ between runs, so a row from an earlier run
    // does not clash.
    String batch = "FU-" + System.nanoTime();
    Id courseId;
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true ) )
    {
      h.setString( 1, batch ).setString( 2, batch ).setString( 3, batch ).executeUpdate();
      // The new row's key is read as a Course id while the helper is still open.
      courseId = h.getGeneratedKey( Course.DATA_TYPE );
    }
    // Loaded through the course loader, so the course carries the id and course id that the
    // manager reads.
    _course = CourseDbLoader.Default.getInstance().loadById( courseId );
  }

  @AfterAll
  static void restoreContext() throws Exception
  {
    // Calls start again once all tests have run, because the second test cleared the thread's
    // context and ran the session filter for another user.
    PlatformTestSupport.start();
  }

  /** A tool keeping its files in "assignments/a1" of the course (a course-relative path of the store), recording what it attaches. */
  private static final class Tool implements UltraFileAttachmentCallback
  {
    /**
     * Entries in call order: name=location for each association, and removed followed by the
     * reference for each deletion.
     */
    final List<String> attached = new ArrayList<>();

    /**
     * The path begins with the course id; the asserts show it saved below /courses, as
     * /courses/<course id>/assignments/a1.
     */
    public String getToolPath( Course course )
    {
      return course.getCourseId() + "/assignments/a1";
    }

    public String getEmbeddedToolPath( Course course )
    {
      return course.getCourseId() + "/assignments/a1/embedded";
    }

    /**
     * Records the link name together with the content-system location the file was saved to.
     */
    public void createToolToFileAssociations( Course course, Resource csFile, String linkName )
    {
      attached.add( linkName + "=" + csFile.getLocation() );
    }

    public void deleteFileAssociation( Course course, String existingFileReference, boolean deleteFile )
    {
      attached.add( "removed " + existingFileReference );
    }

    public void deleteFileAssociation( Id courseId, Id bbToolId, Id parentId, String resourceId, boolean deleteFile )
        throws PersistenceException, FileSystemException
    {
      attached.add( "removed " + resourceId );
    }
  }

  /**
   * Writes "text of <name>" into folder and returns a one-file attachment list for it. The
   * location is the encrypted folder path, and the file name is given separately.
   */
  private static FileAttachmentsTORest upload( File folder, String name ) throws Exception
  {
    Files.write( new File( folder, name ).toPath(), ( "text of " + name ).getBytes( StandardCharsets.UTF_8 ) );
    SingleFileTORest file = new SingleFileTORest();
    file.setFileLocation( new RawText( new FileUsageManagerImpl().encryptPath( folder.getPath() ) ) );
    file.setFileName( new RawText( name ) );
    FileAttachmentsTORest attachments = new FileAttachmentsTORest();
    attachments.addAttachment( file );
    return attachments;
  }

  /**
   * Loads the file again from the document manager by the resource's location and reads it as
   * UTF-8; try-with-resources closes the stream.
   */
  private static String read( Resource r ) throws Exception
  {
    try ( InputStream in = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadFile( r.getLocation() ).getContents() )
    {
      return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
    }
  }

  @Test
  void uploadsAreSavedToCourseFilesAndToPrivateDocuments( @TempDir File dir ) throws Exception
  {
    FileUsageManagerImpl manager = new FileUsageManagerImpl();
    Tool tool = new Tool();
    String courseFolder = "/courses/" + _course.getCourseId();

    // Expected effects: one association from name to location, the temporary file removed, and
    // stored bytes equal to what upload wrote.
    manager.saveCourseFilesFileAttachment( _course, upload( dir, "syllabus.txt" ), tool );
    assertEquals( List.of( "syllabus.txt=" + courseFolder + "/assignments/a1/syllabus.txt" ), tool.attached );
    assertFalse( new File( dir, "syllabus.txt" ).exists(), "the temporary file goes once saved" );
    Resource saved = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().loadFile( courseFolder + "/assignments/a1/syllabus.txt" );
    assertEquals( "text of syllabus.txt", read( saved ) );

    // Parent id built from _9001_1 under the Course data type; links are looked up by it below.
    Id parentId = Id.generateId( Course.DATA_TYPE, "_9001_1" );
    manager.savePrivateDocFileAttachment( _course, upload( dir, "answers.txt" ), tool, parentId );
    // Private documents get the same course-relative path, placed under /internal.
    String privatePath = "/internal" + courseFolder + "/assignments/a1/answers.txt";
    // Index 1, because entry 0 is the syllabus association from above.
    assertEquals( "answers.txt=" + privatePath, tool.attached.get( 1 ) );
    // Exactly one link joins the course and parent id to a resource, and loading that resource
    // gives back the private path.
    List<CSResourceLink> links = new CSResourceLinkDAO().loadByCourseIdAndParentId( _course.getId(), parentId );
    assertEquals( 1, links.size() );
    assertEquals( privatePath,
                  ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadResource( links.get( 0 ).getResourceId() ).getLocation() );
  }

  @Test
  void guestSessionUploadIsSavedByItsCreatorOnly() throws Exception
  {
    FileUsageManagerImpl manager = new FileUsageManagerImpl();
    Tool tool = new Tool();
    AtomicReference<String> uploadId = new AtomicReference<>();
    // The lambda catches every exception into failure, and the test rethrows it after doFilter
    // returns, so an error inside the request still fails the test.
    AtomicReference<Exception> failure = new AtomicReference<>();
    // a visitor with a session of their own uploads a draft, then attaches it to an item
    String visitor = "fu-visitor-" + System.nanoTime();
    Id visitorId;
    // New user row with a run-specific user id; its generated key is stored in the session row
    // below.
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO users (user_id, firstname, lastname) VALUES (?, 'Vi', 'Sitor')", true ) )
    {
      h.setString( 1, visitor ).executeUpdate();
      visitorId = h.getGeneratedKey( User.DATA_TYPE );
    }
    // Session key made from nanoTime in hex plus a suffix, so each run inserts a new one.
    String md5 = Long.toHexString( System.nanoTime() ) + "fu";
    new JdbcQueryHelper( "INSERT INTO sessions (user_id, md5, user_id_pk1) VALUES (?, ?, ?)" )
        .setString( 1, visitor ).setString( 2, md5 ).setId( 3, visitorId ).executeUpdate();
    ServletMocks.Request request = new ServletMocks.Request( "POST", "/webapps/upload" );
    // The cookie carries the session key inserted above.
    request.cookies.add( new Cookie( RequestSessionFilter.SESSION_COOKIE, md5 ) );

    // Clears the context from platform start, so the context during the request comes from the
    // filter alone.
    ContextManagerFactory.getInstance().purgeContext();
    RequestSessionFilter filter = new RequestSessionFilter();
    filter.init( null );
    filter.doFilter( request.proxy(), new ServletMocks.Response().proxy(), ( req, res ) -> {
      try
      {
        // The name is given as a backslash-separated client path; the check below shows only
        // draft.txt is kept.
        uploadId.set( manager.createTempFileToGuestSessionStorage( "C:\\Users\\me\\draft.txt",
                                                                    new ByteArrayInputStream( "draft".getBytes( StandardCharsets.UTF_8 ) ) ) );
        // Read back within the same session, by the id just returned, before anything is saved.
        assertEquals( "draft.txt", manager.getTempFileFromGuestSessionStorage( uploadId.get() ).getName() );
        SingleFileTORest file = new SingleFileTORest();
        // The attachment is given only by its temp file id, with no location or name; the saved
        // name draft.txt comes from the stored upload.
        file.setTempFileId( uploadId.get() );
        FileAttachmentsTORest attachments = new FileAttachmentsTORest();
        attachments.addAttachment( file );
        manager.saveCourseFilesFileAttachment( _course, attachments, tool );
      }
      catch ( Exception e )
      {
        failure.set( e );
      }
    } );
    if ( failure.get() != null )
    {
      throw failure.get();
    }
    // Saved like the upload in the first test: the tool path under /courses followed by the kept
    // name.
    assertEquals( List.of( "draft.txt=/courses/" + _course.getCourseId() + "/assignments/a1/draft.txt" ), tool.attached );
    // The upload id contains no slash.
    assertTrue( uploadId.get().indexOf( '/' ) < 0 );

    // another user (the administrator) may not read the visitor's upload
    PlatformTestSupport.start();
    // Same id, different user: the lookup throws BbSecurityException instead of returning the
    // file.
    assertThrows( BbSecurityException.class, () -> manager.getTempFileFromGuestSessionStorage( uploadId.get() ) );
  }
}
