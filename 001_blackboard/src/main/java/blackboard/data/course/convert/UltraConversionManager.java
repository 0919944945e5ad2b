package blackboard.data.course.convert;

import blackboard.base.IFactory;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.platform.extension.util.ExtensionIFactory;

import java.util.List;

/**
 * Inspects and converts courses and their content, and saves the resulting reports.
 *
 */
public interface UltraConversionManager {
  /**
   * The module name for the extension point.
   */
  public static final String EXTENSION_POINT_MODULE = "blackboard.platform";

  /**
   * The extension point definition for the manager.
   */
  public static final String EXTENSION_POINT = EXTENSION_POINT_MODULE + ".ultraConversionManager";

  /**
   * Resolved through the extension point named above; callers should obtain the manager from this
   * factory rather than constructing one.
   */
  public static final IFactory<UltraConversionManager> Factory = ExtensionIFactory.getFactory(UltraConversionManager.class, EXTENSION_POINT, true);

  /**
   * Inspect the course to find the content that would be pulled into a conversion.
   *
   * @param course what we want inspected
   * @return the inspected content
   */
  public List<Content> inspectCourse(Course course);

  /**
   * Inspect one content item.
   *
   * @param content the content to inspect
   * @return a support level for the content
   */
  CourseContentUltraConversion.SupportLevel inspectCourseContent(Content content);

  /**
   * Convert the course.
   *
   * @return the conversion report
   */
  public UltraConversionReport convertCourse(Course course);

  /**
   * Convert one content item.
   *
   * @param content the content to convert
   * @return the conversion report
   */
  public UltraConversionReport convertCourseContent(Content content);

  /**
   * Save a report containing the messages from the conversion, localized into the
   * provided locale.
   *
   * @param report
   * @param locale
   * @return the path to the saved report.
   */
  public String saveConversionReport(UltraConversionReport report, Course course, String locale);

  /**
   * Save a summary of the conversion report, localized into the provided locale.
   *
   * @param report
   * @param sourceCourse
   * @param targetCourse
   * @param locale
   */
  public void saveErrorSummary(UltraConversionReport report, Course sourceCourse, Course targetCourse, String locale);
}
