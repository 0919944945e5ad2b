package blackboard.platform.gradebook2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A column whose score provider has no registered tool gets the helper's defaults: the grade
 * center may change its points and handle its attempts, while the tool-only capabilities are off.
 */
class ScoreProviderHelperTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void unclaimedColumnGetsGradeCenterDefaults()
  {
    GradableItem item = new GradableItem();
    item.setTitle( "External" );
    // No tool is registered under this handle, so every answer below is the helper's fallback for
    // an unclaimed column.
    item.setScoreProviderHandle( "resource/x-no-such-tool" );
    ScoreProviderHelper helper = ScoreProviderHelper.getInstance();

    assertTrue( helper.supportsGradeCenterPointsChange( item ) );
    assertTrue( helper.canHandleAttemptsGenerically( item ) );
    assertFalse( helper.supportsAssessmentDeploymentSettings( item ) );
    assertFalse( helper.canHandleGradeColumnNotificationsGenerically( item ) );
    assertFalse( helper.supportsDelegatedGrading( item.getScoreProviderHandle() ) );
    assertFalse( helper.supportsAnonymousGrading( item.getScoreProviderHandle() ) );
    // An unclaimed column lists no unsupported actions and has no type name.
    assertTrue( helper.getUnsupportedActionNames( item ).isEmpty() );
    assertNull( helper.getTypeName( item ) );
  }
}
