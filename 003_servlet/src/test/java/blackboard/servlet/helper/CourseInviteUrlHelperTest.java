package blackboard.servlet.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.Test;

/**
 * A course invitation's parameters are kept across the login page as a query string, in a fixed
 * order and with the redirect and invite id encoded.
 */
class CourseInviteUrlHelperTest
{
  @Test
  void inviteParametersAreCarriedAsQueryString()
  {
    ServletMocks.Request invite = new ServletMocks.Request( "GET", "/webapps/login/" )
        .param( "inviteId", "a b" ).param( "course_id", "_5_1" ).param( "redirect", "/webapps/x?y=1" );
    // The presence of inviteId is what makes the request an invite.
    assertTrue( CourseInviteUrlHelper.isCourseInvite( invite.proxy() ) );
    // The order is always redirect, course_id, inviteId, whatever the request's order. A space
    // encodes as %20, not "+".
    assertEquals( "redirect=%2Fwebapps%2Fx%3Fy%3D1&course_id=_5_1&inviteId=a%20b",
                  CourseInviteUrlHelper.getEnrollInviteeInCourseQueryString( invite.proxy() ) );

    ServletMocks.Request noInvite = new ServletMocks.Request( "GET", "/webapps/login/" ).param( "course_id", "_5_1" );
    assertFalse( CourseInviteUrlHelper.isCourseInvite( noInvite.proxy() ) );
    // Without inviteId, only the parameters present appear, with no empty ones.
    assertEquals( "course_id=_5_1", CourseInviteUrlHelper.getEnrollInviteeInCourseQueryString( noInvite.proxy() ) );
  }
}
