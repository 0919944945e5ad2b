/*
 * Checks entitlement lookups for two users. The context user is checked through the overloads
 * without ids. A fresh user, enrolled as a student in a fresh course, is checked through the
 * overloads that take user and course ids. Rows are inserted with SQL that returns their new pk1,
 * and the keys are turned into Ids with the User and Course data types. The rows are deleted in a
 * finally block, so a failed assertion still removes them.
 */
package blackboard.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Entitlement checks through SecurityUtil and the access manager service, answered from the
 * system_role_entitlement and course_role_entitlement tables.
 */
class SecurityUtilEntitlementTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Binds the one value, runs an INSERT ending in RETURNING pk1 as a query, and reads the
   * generated key from the first column of its single row.
   */
  private static long insert(String sql, String value)
  {
    try (JdbcQueryHelper q = new JdbcQueryHelper(sql))
    {
      q.setString(1, value);
      q.executeQuery();
      q.next();
      return q.getLong(1);
    }
  }

  @Test
  void systemAndCourseRoleEntitlements() throws Exception
  {
    // the context user "administrator" holds the system administrator's entitlements everywhere
    assertTrue(SecurityUtil.userHasEntitlement("system.user.VIEW"));
    assertFalse(SecurityUtil.userHasEntitlement("course.content.CREATE"));
    // With one unknown and one held entitlement, the any-check passes and the all-check below
    // fails.
    assertTrue(SecurityUtil.userHasAnyEntitlements(new String[] { "no.such.VIEW", "system.course.CREATE" }));
    assertFalse(SecurityUtil.userHasAllEntitlements(new String[] { "no.such.VIEW", "system.course.CREATE" }));

    // a plain user who is a student of a course holds the student role's entitlements there only
    String tag = Long.toString(System.nanoTime());
    // The nanoTime tag keeps user_id and course_id unique across runs, so repeated runs do not
    // clash on existing rows.
    long userPk = insert("INSERT INTO users (user_id, system_role) VALUES (?, 'N') RETURNING pk1", "ent-" + tag);
    long coursePk = insert("INSERT INTO course_main (course_id) VALUES (?) RETURNING pk1", "ENT-" + tag);
    // executeUpdate closes the helper itself
    new JdbcQueryHelper("INSERT INTO course_users (users_pk1, crsmain_pk1, role) VALUES (?, ?, 'S')")
        .setLong(1, userPk).setLong(2, coursePk).executeUpdate();
    try
    {
      Id userId = Id.generateId(User.DATA_TYPE, userPk);
      Id courseId = Id.generateId(Course.DATA_TYPE, coursePk);

      assertTrue(SecurityUtil.userHasEntitlement(userId, courseId, new Entitlement("course.content.VIEW")));
      assertFalse(SecurityUtil.userHasEntitlement(userId, courseId, new Entitlement("course.content.CREATE")));
      // The same entitlement asked with Id.UNSET_ID as the course is refused, so the student role
      // only counts in the course where it is held.
      assertFalse(SecurityUtil.userHasEntitlement(userId, Id.UNSET_ID, new Entitlement("course.content.VIEW")));
      // A system entitlement is refused for this user, who was inserted with system_role 'N'.
      assertFalse(SecurityUtil.userHasEntitlement(userId, courseId, new Entitlement("system.user.VIEW")));
      assertTrue(SecurityUtil.userHasAnyEntitlementsInGroup(userId, courseId, new String[] { "course.entry.VIEW" }));
      assertEquals(Collections.singleton(courseId),
                   SecurityUtil.getCourseIdsWithEntitlement(userId, new Entitlement("course.content.VIEW")));
    }
    finally
    {
      new JdbcQueryHelper("DELETE FROM course_main WHERE pk1 = ?").setLong(1, coursePk).executeUpdate();
      new JdbcQueryHelper("DELETE FROM users WHERE pk1 = ?").setLong(1, userPk).executeUpdate();
    }
  }
}
