package blackboard.platform.gradebook2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Feedback files of an attempt: their private folder is made in the course's content-system area,
 * the course then reports embedded feedback, and the WebDAV handler claims the folder's path,
 * refuses it with no signed-in user and grants it to the student whose attempt it is.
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
    assertFalse( GradebookPrivateDocumentStoreUtil.hasEmbeddedGradingNotesAndFeedbackFiles( course ) );

    String path = GradebookPrivateDocumentStoreUtil.getAttemptFilePath( attemptId, false );
    String location = GradebookPrivateDocumentStoreUtil.createPrivateFolder( course, path );
    assertTrue( GradebookPrivateDocumentStoreUtil.hasEmbeddedGradingNotesAndFeedbackFiles( course ) );
    assertEquals( path.substring( 1 ), GradebookPrivateDocumentStoreUtil.extractGradebookNotesAndFeedbackRelativePath( location ) );

    GradebookWebDavAuthHandler handler = new GradebookWebDavAuthHandler();
    assertTrue( handler.handlesRequest( location ) );
    assertFalse( handler.handlesRequest( "/internal/courses/" + key + "/other/x.txt" ) );
    assertFalse( handler.isAuthorized( location + "/a.txt" ) );
    ( (ContextImpl) ContextManagerFactory.getInstance().getContext() ).setUserId( userId );
    assertTrue( handler.isAuthorized( location + "/a.txt" ) );
  }
}
