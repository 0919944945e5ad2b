/*
 * Checks the deployment loader against survey rows that the class setup writes through a raw JDBC
 * connection. The setup deletes this key's deployments and the named course first, so each run
 * starts from the same rows. It then inserts one deployed survey ('DP') with three recipients and
 * one created survey ('CR') scheduled an hour ago, and records the course's Id. Both tests only
 * read these rows.
 */
package blackboard.platform.deployment.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Survey deployments of a course: found by name, due to start on schedule, released to the course
 * with their response counts.
 */
class DeploymentDbLoaderImplTest
{
  /**
   * Collection key shared by both surveys, also passed as the instrument key to the loader.
   */
  private static final String KEY = "h5pai-survey";
  private static final String COURSE_ID = "h5pai-dep";
  /**
   * Set by start from the inserted course's pk1; both tests read it.
   */
  private static Id _courseId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    // The connection comes from the default database's connection manager and is handed back in
    // the finally block even when a statement fails.
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // Old rows for this key and course id are removed before the inserts, so repeated runs don't
      // pile up matching deployments.
      stmt.executeUpdate("DELETE FROM deployment WHERE collection_key = '" + KEY + "'");
      stmt.executeUpdate("DELETE FROM course_main WHERE course_id = '" + COURSE_ID + "'");
      stmt.executeUpdate("INSERT INTO course_main (course_id, course_name) VALUES ('" + COURSE_ID + "', 'Survey')");
      // a deployed survey released to the course, and a created one due to start an hour ago
      stmt.executeUpdate("INSERT INTO deployment (name, instrument_type, collection_key, status, start_date,"
                         + " course_deployment_ind, is_email_deploy, report_distrib_ind) VALUES"
                         + " ('Course feedback', 'SURVEY', '" + KEY + "', 'DP', CURRENT_TIMESTAMP - INTERVAL '1 day', 'Y', 'Y', 'Y'),"
                         + " ('Mid-term check', 'SURVEY', '" + KEY + "', 'CR', NULL, 'Y', 'N', 'N')");
      // Moving the CR row's scheduled start an hour into the past makes it due, so
      // loadScheduledToStart is expected to list it.
      stmt.executeUpdate("UPDATE deployment SET scheduled_start_date = CURRENT_TIMESTAMP - INTERVAL '1 hour'"
                         + " WHERE collection_key = '" + KEY + "' AND status = 'CR'");
      // Crossing the DP deployment with a three-row VALUES list gives three recipients, two of
      // them 'Y', so the counts are 3 recipients and 2 responses.
      stmt.executeUpdate("INSERT INTO deployment_recipient (deployment_pk1, crsmain_pk1, responded_ind)"
                         + " SELECT d.pk1, c.pk1, r.ind FROM deployment d, course_main c, (VALUES ('Y'), ('N'), ('Y')) r(ind)"
                         + " WHERE d.collection_key = '" + KEY + "' AND d.status = 'DP' AND c.course_id = '" + COURSE_ID + "'");
      // Reads the new course's key to build a course Id for the release queries.
      try (ResultSet rs = stmt.executeQuery("SELECT pk1 FROM course_main WHERE course_id = '" + COURSE_ID + "'"))
      {
        rs.next();
        _courseId = Id.generateId(Course.DATA_TYPE, rs.getLong(1));
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void deploymentsAreFoundScheduledAndReleased() throws Exception
  {
    DeploymentDbLoader loader = DeploymentDbLoader.Default.getInstance();

    // Looks up by name, instrument type and key; the last two arguments are null.
    Deployment feedback = loader.load("Course feedback", "SURVEY", KEY, null, null);
    assertEquals(Deployment.Status.Deployed, feedback.getStatus());
    assertEquals(2, feedback.getResponseCount());
    assertEquals(3, feedback.getRecipientCount());
    // An unknown name must give null, not an exception.
    assertNull(loader.load("No such survey", "SURVEY", KEY, null, null));

    // Only the scheduled CR row is due; the already deployed survey must not be listed.
    List<Deployment> due = loader.loadScheduledToStart();
    assertTrue(due.stream().anyMatch(d -> "Mid-term check".equals(d.getName())));
    assertTrue(due.stream().noneMatch(d -> "Course feedback".equals(d.getName())));

    // Only the DP survey is released to the course, so one deployment comes back with its flags,
    // start date and 2 responses.
    List<Deployment> released = loader.loadReleasedDeploymentsByCourseIdAndInstrument(_courseId, KEY);
    assertEquals(1, released.size());
    Deployment r = released.get(0);
    assertEquals(feedback.getId(), r.getId());
    assertEquals(Deployment.Status.Deployed, r.getStatus());
    assertTrue(r.getIsEmailDeployment() && r.getCourseDeployment() && r.getStartDate() != null);
    assertEquals(2, r.getResponseCount());
    // Without the instrument filter, the course must still list only the feedback survey.
    assertEquals(List.of(feedback.getId()),
                 loader.loadReleasedDeploymentsByCourseId(_courseId).stream().map(Deployment::getId).toList());
  }

  @Test
  void releasedDeploymentsKeepTheDateOfTheirStart() throws Exception
  {
    DeploymentDbLoader loader = DeploymentDbLoader.Default.getInstance();
    Deployment feedback = loader.load("Course feedback", "SURVEY", KEY, null, null);
    Deployment released = loader.loadReleasedDeploymentsByCourseIdAndInstrument(_courseId, KEY).get(0);
    // The released copy must carry the same start date, compared in milliseconds.
    assertEquals(feedback.getStartDate().getTimeInMillis(), released.getStartDate().getTimeInMillis());
  }
}
