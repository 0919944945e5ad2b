package blackboard.platform.telephony.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.gradebook2.impl.NautilusGradeColumnModule;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.telephony.SmsMessageAssembleStrategy;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the SMS assemblers: the list of registered assemblers, message lookup in the
 * feature bundles and conversion of HTML text to the plain text an SMS carries. By default the
 * notification is sent with its own title.
 */
public abstract class BaseSmsMessageAssembleImpl implements SmsMessageAssembleStrategy
{
  /** Assemblers registered with this instance, in the order of registration. */
  protected final List<SmsMessageAssembleStrategy> _registeredAssembler = new ArrayList<>();

  protected void register(SmsMessageAssembleStrategy assembler)
  {
    _registeredAssembler.add(assembler);
  }

  protected void unregisterAll()
  {
    _registeredAssembler.clear();
  }

  /**
   * Keeps the notification's title as it is.
   */
  @Override
  public NotificationDistributionInfo assemble(NotificationDistributionInfo info)
  {
    // Subclasses that set an SMS title override this.
    return info;
  }

  @Override
  public String generateSmsLinkMessage(Id courseId)
  {
    // Only assemblers that point to a course override this; the others must not be asked for a
    // link text.
    throw new UnsupportedOperationException(getClass().getName() + " builds no link message");
  }

  @Override
  public boolean isSupported(String sourceType)
  {
    // Supports no source type, so a subclass is only chosen for types it names itself.
    return false;
  }

  /**
   * Builds the link text from the bundle message, given the course's name and course id; both are
   * empty when the course cannot be loaded.
   */
  protected String generateSmsLinkMessage(Id courseId, String bundle, String key)
  {
    String courseName = "";
    String courseIdentifier = "";
    // A null course id skips the lookup and fills both arguments with "".
    if (courseId != null)
    {
      try
      {
        Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
        courseName = course.getTitle();
        courseIdentifier = course.getCourseId();
      }
      catch (PersistenceException e)
      {
        // A course that cannot be loaded is logged, and the text is still built with empty name
        // and id.
        LogServiceFactory.getInstance().logError("Course for SMS link not found: " + courseId, e);
      }
    }
    // The course name is the first argument and the course id the second, the order the bundle
    // message must use.
    return generateMessage(bundle, key, courseName, courseIdentifier);
  }

  /**
   * @return the bundle message for the key with the arguments filled in
   */
  protected String generateMessage(String bundle, String key, Object... args)
  {
    return BundleManagerFactory.getInstance().getBundle(bundle).getString(key, args);
  }

  /**
   * @return the text without markup, with whitespace runs folded to one space; null and blank
   *         give ""
   */
  protected String formatHtmlText(String text)
  {
    if (StringUtil.isEmpty(text))
    {
      return "";
    }
    // Tags are stripped before whitespace is folded, so line breaks and indentation left between
    // removed tags also become single spaces.
    return TextFormat.stripTags(text).replaceAll("\\s+", " ").trim();
  }

  /**
   * @return true for the grade column events that tell a student a grade was set or changed
   */
  protected boolean isGradeUpdateEvent(String eventType)
  {
    return NautilusGradeColumnModule.ATTEMPT_GRADE_UPDATED_EVENT.equals(eventType)
           || NautilusGradeColumnModule.MANUAL_GRADE_UPDATED_EVENT.equals(eventType);
  }
}
