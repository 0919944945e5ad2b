/*
 * Each test builds a fresh course, user, student membership, gradable column and attempt through
 * GradebookTestData, keyed by a nanoTime string so runs do not collide. The first test creates the
 * attempt's private feedback folder and checks the embedded-files flag, the relative-path
 * extraction, and the WebDAV handler's claim and authorization as the context user changes. The
 * second puts a file in that folder, changes the attempt's comments, and looks for a copy under
 * gradeHistory. Both tests change the shared context, so its user or course stays set afterwards.
 */
package blackboard.platform.gradebook2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Feedback files of an attempt: their private folder is made in the course's content-system area,
 * the course then reports embedded feedback, and the WebDAV handler claims the folder's path,
 * refuses it with no signed-in user and grants it to the student whose attempt it is. A feedback
 * file is listed with the course's feedback files, and a feedback change copies it into the grade
 * history.
 */
class GradebookFeedbackFilesTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void attemptFeedbackFolderIsMadeAndGuarded() throws Exception
  {
    String key = "fb" + System.nanoTime();
    Course course = CourseDbLoader.Default.getInstance().loadById( GradebookTestData.course( key, null ) );
    Id userId = GradebookTestData.user( key, "Owner" );
    Id membershipId = GradebookTestData.student( course.getId(), userId );
    GradableItem item = GradebookTestData.column( course.getId(), "Essay", "10" );
    Id attemptId = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().createAttempt( item.getId(), membershipId ).getId();
    // No feedback folder exists yet, so the course reports none.
    assertFalse( GradebookPrivateDocumentStoreUtil.hasEmbeddedGradingNotesAndFeedbackFiles( course ) );

    String path = GradebookPrivateDocumentStoreUtil.getAttemptFilePath( attemptId, false );
    String location = GradebookPrivateDocumentStoreUtil.createPrivateFolder( course, path );
    assertTrue( GradebookPrivateDocumentStoreUtil.hasEmbeddedGradingNotesAndFeedbackFiles( course ) );
    // The extracted relative path equals the attempt's path without its first character.
    assertEquals( path.substring( 1 ), GradebookPrivateDocumentStoreUtil.extractGradebookNotesAndFeedbackRelativePath( location ) );

    GradebookWebDavAuthHandler handler = new GradebookWebDavAuthHandler();
    assertTrue( handler.handlesRequest( location ) );
    // A path under the same course but outside the feedback folder is not claimed.
    assertFalse( handler.handlesRequest( "/internal/courses/" + key + "/other/x.txt" ) );
    // With no user set in the context, access is refused.
    assertFalse( handler.isAuthorized( location + "/a.txt" ) );
    ( (ContextImpl) ContextManagerFactory.getInstance().getContext() ).setUserId( userId );
    // Once the context user is the student whose attempt it is, access is granted.
    assertTrue( handler.isAuthorized( location + "/a.txt" ) );
  }

  @Test
  void feedbackChangeCopiesTheFeedbackFileIntoTheHistory() throws Exception
  {
    String key = "fh" + System.nanoTime();
    Course course = CourseDbLoader.Default.getInstance().loadById( GradebookTestData.course( key, null ) );
    Id membershipId = GradebookTestData.student( course.getId(), GradebookTestData.user( key, "Owner" ) );
    GradableItem item = GradebookTestData.column( course.getId(), "Essay", "10" );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    Id attemptId = attempts.createAttempt( item.getId(), membershipId ).getId();
    // The attempt is graded with 9 before its comments change.
    attempts.updateAttemptGrade( membershipId, item.getId(), attemptId, new BigDecimal( "9" ), "9" );
    // Switches the context to the test's course while keeping the current host and user, leaving
    // the other two ids unset.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    ( (ContextManagerServerImpl) ContextManagerFactory.getInstance() )
        .setContext( ctx.getVirtualHost().getId(), course.getId(), ctx.getUserId(), Id.UNSET_ID, Id.UNSET_ID );
    String path = GradebookPrivateDocumentStoreUtil.getAttemptFilePath( attemptId, false );
    GradebookPrivateDocumentStoreUtil.createPrivateFolder( course, path );
    // Rename handling gives the file a new name if one of the same name already exists.
    ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
        .createFile( course, path, "feedback.txt", new ByteArrayInputStream( "well done".getBytes() ),
                     IDocumentManager.DuplicateFileHandling.Rename, null );
    // Exactly one feedback file before the comments change.
    assertEquals( 1, GradebookPrivateDocumentStoreUtil.getAllEmbeddedGradingNotesAndFeedbackFiles( course ).size() );

    attempts.setComments( AttemptDAO.get().loadById( attemptId ), new FormattedText( "see file", FormattedText.Type.HTML ),
                          null, true, false );
    List<String> files = GradebookPrivateDocumentStoreUtil.getAllEmbeddedGradingNotesAndFeedbackFiles( course );
    // After the change, some listed file lies under gradeHistory and ends in feedback.txt.
    assertTrue( files.stream().anyMatch( f -> f.contains( "/gradeHistory/" ) && f.endsWith( "/feedback.txt" ) ), files.toString() );
  }
}
