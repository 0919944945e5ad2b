package blackboard.platform.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The My Places settings of the current user are stored in the user registry and read back over
 * the defaults, for the current user and by user id.
 */
public class MyPlacesUtilTest
{
  /**
   * Each test class calls this; it starts the services once and sets the administrator context on
   * the calling thread.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void savesSettingsOverTheDefaults()
  {
    // Only two keys are saved; the other keys read back at their defaults, so "my_courses" stays
    // "true" and "orgs_cutoff" stays empty.
    Map<String, Object> settings = new LinkedHashMap<>();
    settings.put(MyPlacesUtil.LinkVisibilitySetting.SHOW_MY_ORGS.getKey(), false);
    settings.put(MyPlacesUtil.Setting.COURSES_CUTOFF.getKey(), 12);
    MyPlacesUtil.saveMyPlacesUserData(settings);

    Map<String, String> mine = MyPlacesUtil.getMyPlacesUserData();
    assertEquals("false", mine.get("my_organizations"));
    assertEquals("true", mine.get("my_courses"));
    assertEquals("12", mine.get("courses_cutoff"));
    assertEquals("", mine.get("orgs_cutoff"));
    assertEquals("false", mine.get("avatar_show_user"));

    // The context user is the one PlatformTestSupport.start set, so both reads address the same
    // stored settings.
    Map<String, String> byId = MyPlacesUtil.getMyPlacesUserData(ContextManagerFactory.getInstance().getContext().getUserId());
    assertEquals(mine, byId);
  }
}
