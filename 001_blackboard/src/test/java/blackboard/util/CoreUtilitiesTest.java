/*
 * Checks TimeUtil's scheduled-time detection, including a window that crosses midnight. It also
 * checks JWTUtil's header and HS256 signing through the auth0 JWT library, and UrlUtil's splitting
 * of a query string into parameters.
 */
package blackboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;

import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Utilities of the core: scheduled-time checks, JWT headers and signing, URL parameters.
 */
class CoreUtilitiesTest
{
  /**
   * Starts from the current time and replaces day of year, hour and minute; year and seconds stay
   * as they are now.
   */
  private static Calendar at(int dayOfYear, int hour, int minute)
  {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    return cal;
  }

  @Test
  void scheduledTimeInTheLastMinutesBeforeMidnightArrivesAfterIt()
  {
    // last check 23:50 on day 100, now 00:10 on day 101: a 23:55 trigger fell in between
    assertTrue(TimeUtil.hasScheduledTimeArrived("23:55", at(101, 0, 10), at(100, 23, 50)));
  }

  @Test
  void scheduledTimeJwtAndUrl() throws Exception
  {
    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    // 10:30 lies between the last check at 10:15 and now at 10:45, so it has arrived. 11:30 lies
    // after now, so it has not.
    assertTrue(TimeUtil.hasScheduledTimeArrived("10:30", at(today, 10, 45), at(today, 10, 15)));
    assertFalse(TimeUtil.hasScheduledTimeArrived("11:30", at(today, 10, 45), at(today, 10, 15)));

    // The header map from getHeaderMap goes into the token, and decoding reads back the algorithm
    // HS256 and the subject claim.
    Map<String, Object> header = JWTUtil.getHeaderMap(JWTUtil.JWTAlgorithm.HS256);
    String token = JWT.create().withHeader(header).withClaim("sub", "kcore")
        .sign(JWTUtil.JWTAlgorithm.HS256.getJWTAlgorithmToSignWith("a-secret-of-at-least-256-bits-length!!"));
    assertEquals("HS256", JWT.decode(token).getAlgorithm());
    assertEquals("kcore", JWT.decode(token).getSubject());

    Map<String, String> params = UrlUtil.toParamMap("course_id=_1_1&mode=view");
    assertEquals("_1_1", params.get("course_id"));
    assertEquals("view", params.get("mode"));
  }
}
