/*
 * Sets up two language packs on disk, with a French common bundle of two keys, plus two users and
 * two courses in the database. The tests then check the locale that LocalizationUtil negotiates
 * and the strings it returns. cleanUp runs both before setup and after all tests. Each time it
 * removes the rows and pack folders and reinitialises the locale manager. negotiate and
 * courseQuery build the inputs of one request: a context for the named user and a query string
 * naming a course.
 */
package blackboard.platform.intl;

import static blackboard.test.TestDb.sql;
import static blackboard.test.TestDb.sqlLong;
import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.intl.langpack.LanguagePackUtil;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;
import blackboard.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Which locale a request gets: the user's own locale, unless the course it names enforces its
 * locale (or the user has none); an unknown locale falls back to the default. A locale's bundle
 * strings, embedded ones included, come from its pack, and from the master locale where it has none.
 */
class LocaleNegotiationTest
{
  /**
   * The user's locale; only its pack gets a bundle file, while the course locale's pack gets just
   * an empty bundles folder.
   */
  private static final String USER_LOCALE = "fr_FR";
  private static final String COURSE_LOCALE = "de_DE";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    cleanUp();
    // two installed language packs (their folders), enabled for users and courses
    for (String code : new String[] { USER_LOCALE, COURSE_LOCALE })
    {
      // mkdirs also creates the locale's top-level folder.
      new File(LanguagePackUtil.getLocaleTopLevelDir(code), "bundles").mkdirs();
    }
    // Only two keys are written. date.yesterday is left out, so its lookup must fall back to the
    // master locale. The colon pattern puts a space before the colon.
    Files.writeString(new File(LanguagePackUtil.getLocaleTopLevelDir(USER_LOCALE), "bundles/common.properties").toPath(),
                      "date.today=Aujourd'hui\ncommon.pair.colon={0} : {1}\n");
    sql("INSERT INTO users (user_id, firstname, lastname, locale) VALUES ('h11piz-fr', 'Flo', 'French', '" + USER_LOCALE + "')");
    // A user whose locale matches no installed pack, used for the default fallback.
    sql("INSERT INTO users (user_id, firstname, lastname, locale) VALUES ('h11piz-qq', 'Quinn', 'Unknown', 'qq_QQ')");
    // Both courses have the same locale; only the enforcement flag differs.
    sql("INSERT INTO course_main (course_id, course_name, available_ind, service_level, locale, is_locale_enforced)"
        + " VALUES ('h11piz-enforced', 'Deutsch 1', 'Y', 'F', '" + COURSE_LOCALE + "', 'Y')");
    sql("INSERT INTO course_main (course_id, course_name, available_ind, service_level, locale, is_locale_enforced)"
        + " VALUES ('h11piz-free', 'Deutsch 2', 'Y', 'F', '" + COURSE_LOCALE + "', 'N')");
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    sql("DELETE FROM users WHERE user_id IN ('h11piz-fr', 'h11piz-qq')");
    sql("DELETE FROM course_main WHERE course_id IN ('h11piz-enforced', 'h11piz-free')");
    for (String code : new String[] { USER_LOCALE, COURSE_LOCALE })
    {
      FileUtil.delete(LanguagePackUtil.getLocaleTopLevelDir(code));
    }
    ((LocaleManagerImpl) LocaleManagerFactory.getInstance()).reInit();
  }

  /** Negotiates in a fresh context of the user, for a request with the query string. */
  private static String negotiate(String userName, String queryString) throws Exception
  {
    // The user must exist; its primary key is read by user name.
    Id userId = Id.generateId(User.DATA_TYPE, sqlLong("SELECT pk1 FROM users WHERE user_id = '" + userName + "'"));
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    // Purging first drops the previous call's context. Each negotiation then starts from only this
    // user on the default virtual host, with the other ids unset.
    cMgr.purgeContext();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), Id.UNSET_ID,
                    userId, Id.UNSET_ID, Id.UNSET_ID);
    // With a null query string no course is named, so only the user's locale or the default can
    // apply.
    return LocalizationUtil.negotiateLocale(queryString).getLocale();
  }

  private static String courseQuery(String courseId) throws Exception
  {
    // The course's key goes into the query in external id form, with a second parameter after it.
    return "course_id=" + Id.generateId(Course.DATA_TYPE, sqlLong("SELECT pk1 FROM course_main WHERE course_id = '" + courseId + "'"))
        .toExternalString() + "&mode=view";
  }

  @Test
  void userCourseAndDefaultLocales() throws Exception
  {
    assertEquals(USER_LOCALE, negotiate("h11piz-fr", null));
    // The enforced course overrides the user's own locale.
    assertEquals(COURSE_LOCALE, negotiate("h11piz-fr", courseQuery("h11piz-enforced")));
    // Unenforced, the course leaves the user's locale in place.
    assertEquals(USER_LOCALE, negotiate("h11piz-fr", courseQuery("h11piz-free")));
    // The user's unknown locale falls back to en_US.
    assertEquals("en_US", negotiate("h11piz-qq", null));
    // A user without a usable locale takes even an unenforced course's locale.
    assertEquals(COURSE_LOCALE, negotiate("h11piz-qq", courseQuery("h11piz-free")));

    Course free = CourseDbLoader.Default.getInstance().loadByCourseId("h11piz-free");
    // Negotiating for the course alone gives its locale, although the course does not enforce it.
    assertEquals(COURSE_LOCALE, LocalizationUtil.negotiateCourseLocale(free).getLocale());
  }

  @Test
  void bundleStringsOfALocale() throws Exception
  {
    assertEquals("Aujourd'hui", LocalizationUtil.getBundleString("common", "date.today", USER_LOCALE));
    // The key is missing from the French file, so the English text from the master locale comes
    // back.
    assertEquals("Yesterday", LocalizationUtil.getBundleString("common", "date.yesterday", USER_LOCALE));
    // Embedded form: pipe, bundle, pipe, key, pipe; arguments, when present, follow as a
    // comma-separated field before the last pipe.
    assertEquals("Aujourd'hui", LocalizationUtil.getEmbeddedBundleString("|common|date.today|", USER_LOCALE));
    // Note and Lu fill {0} and {1} of the French pattern, which gives the space before the colon.
    // en_US uses its own pattern, without that space.
    assertEquals("Note : Lu", LocalizationUtil.getEmbeddedBundleString("|common|common.pair.colon|Note,Lu|", USER_LOCALE));
    assertEquals("Note: Lu", LocalizationUtil.getEmbeddedBundleString("|common|common.pair.colon|Note,Lu|", "en_US"));
    // Text not in the embedded form comes back unchanged, pipes and all.
    assertEquals("plain | text", LocalizationUtil.getEmbeddedBundleString("plain | text", USER_LOCALE));
  }
}
