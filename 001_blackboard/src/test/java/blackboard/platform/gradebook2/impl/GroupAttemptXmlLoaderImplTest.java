/*
 * Feeds an in-memory GROUPATTEMPTS document to the loader and checks the parsed group attempts in
 * document order. The first attempt has an id, score, status, date, public-comment flag, group
 * content id and instructor comments. The second has no id and carries a student submission
 * instead of feedback. The status values come in two spellings: lowercase completed, and Needs
 * Grading with a space.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.integration.GroupAttemptXmlLoader;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The group attempt XML format: the bound loader reads the group attempts of a GROUPATTEMPTS
 * document with their scores, status, dates and feedback.
 */
class GroupAttemptXmlLoaderImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void groupAttemptsAreReadFromTheirXml() throws Exception
  {
    String xml = "<GROUPATTEMPTS>"
                 + "<GROUPATTEMPT id=\"_12_1\"><SCORE value=\"17.5\"/><GRADE value=\"17.5\"/><STATUS value=\"completed\"/>"
                 + "<DATEATTEMPTED value=\"2026-03-01 10:00:00 UTC\"/><COMMENTISPUBLIC value=\"true\"/>"
                 + "<GROUPCONTENTID value=\"_5_1\"/><INSTRUCTORCOMMENTS>Well done, team</INSTRUCTORCOMMENTS></GROUPATTEMPT>"
                 + "<GROUPATTEMPT><SCORE value=\"0\"/><STATUS value=\"Needs Grading\"/><GROUPCONTENTID value=\"_5_1\"/>"
                 + "<STUDENTSUBMISSION><TEXT>our essay</TEXT><TYPE value=\"P\"/></STUDENTSUBMISSION></GROUPATTEMPT>"
                 + "</GROUPATTEMPTS>";
    // The document is encoded as UTF-8 bytes so the loader reads it from a stream, as it would a
    // file.
    List<GroupAttempt> attempts = GroupAttemptXmlLoader.Default.getInstance()
        .loadList( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );

    assertEquals( 2, attempts.size() );
    GroupAttempt graded = attempts.get( 0 );
    assertEquals( "_12_1", graded.getId().toExternalString() );
    // compareTo rather than equals, because BigDecimal.equals also compares scale, so 17.5 and
    // 17.50 would count as different.
    assertEquals( 0, new BigDecimal( "17.5" ).compareTo( graded.getScoreBigDecimal() ) );
    assertEquals( AttemptStatus.COMPLETED, graded.getStatus() );
    assertEquals( "_5_1", graded.getGroupAssignmentId().toExternalString() );
    // Only the year is checked; the instant 10:00 UTC on 1 March falls in 2026 in every time zone,
    // so the result does not depend on the default zone.
    assertEquals( 2026, graded.getAttemptedDate().get( java.util.Calendar.YEAR ) );
    // The INSTRUCTORCOMMENTS text is expected as the feedback to the user.
    assertEquals( "Well done, team", graded.getFeedBackToUser().getText() );
    assertEquals( AttemptStatus.NEEDS_GRADING, attempts.get( 1 ).getStatus() );
    assertEquals( "our essay", attempts.get( 1 ).getStudentSubmission().getText() );
  }
}
