/*
 * Pairs a category type with the resource key used to localize its name, and provides shared
 * instances for the common categories. Message equality compares categories by type only. Two
 * instances with the same type but different keys therefore count as the same category there.
 */
package blackboard.data.course.convert.impl;

import blackboard.data.course.convert.UltraConversionCategory;

public class BaseUltraConversionCategory implements UltraConversionCategory
{
  /**
   * Only these types have a shared instance here; Blog, Wiki, Task, Collab and DiscussionBoard
   * categories have to be built with the constructor.
   */
  public static UltraConversionCategory CONTENT = new BaseUltraConversionCategory(CategoryType.Content, "label.ultra.content");
  public static UltraConversionCategory CONTENT_SETTINGS = new BaseUltraConversionCategory(CategoryType.ContentSettings, "label.ultra.contentsettings");
  public static UltraConversionCategory COURSE = new BaseUltraConversionCategory(CategoryType.Course, "label.ultra.course");
  public static UltraConversionCategory COURSE_SETTINGS = new BaseUltraConversionCategory(CategoryType.CourseSettings, "label.ultra.coursesettings");
  public static UltraConversionCategory GRADEBOOK = new BaseUltraConversionCategory(CategoryType.Gradebook, "label.ultra.gradebook");
  public static UltraConversionCategory RELEASE_SETTINGS = new BaseUltraConversionCategory(CategoryType.ReleaseSettings, "label.ultra.releasesettings");
  public static UltraConversionCategory TABLE_OF_CONTENTS = new BaseUltraConversionCategory(CategoryType.TableOfContents, "label.ultra.toc");
  public static UltraConversionCategory ANNOUNCEMENTS = new BaseUltraConversionCategory(CategoryType.Announcements, "label.ultra.announcements");
  public static UltraConversionCategory GROUP = new BaseUltraConversionCategory(CategoryType.Group, "label.ultra.group");
  public static UltraConversionCategory ASSESSMENT = new BaseUltraConversionCategory(CategoryType.Assessment, "label.ultra.assessment");
  public static UltraConversionCategory MESSAGE = new BaseUltraConversionCategory(CategoryType.Message, "label.ultra.message");

  private CategoryType _type;
  private String _name;
  
  /**
   * Stores both values as given and checks neither for null; message equality and hashing call
   * getType and then use its result.
   */
  public BaseUltraConversionCategory(CategoryType type, String name) {
    _type = type;
    _name = name;
  }
  
  @Override
  public CategoryType getType() {
    return _type;
  }

  @Override
  public String getLocalizableName() {
    return _name;
  }
}
