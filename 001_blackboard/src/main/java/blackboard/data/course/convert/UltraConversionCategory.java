/*
 * Describes a report message's category as a type plus a localizable name key, with the type taken
 * from a fixed set of kinds. The CategoryType interface exposes each enum constant under the same
 * name. Callers write CategoryType.Content, while the actual values are CategoryTypeEnum
 * instances, so the enum's equals and hashCode decide whether two types match.
 */
package blackboard.data.course.convert;

/**
 * Identifies the category of a message on an ultra conversion report.
 *
 */
public interface UltraConversionCategory {

  /**
   * Each constant aliases the enum value of the same name, so both names resolve to one instance.
   */
  interface CategoryType {
    CategoryType Content = CategoryTypeEnum.Content;
    CategoryType ContentSettings = CategoryTypeEnum.ContentSettings;
    CategoryType Course = CategoryTypeEnum.Course;
    CategoryType CourseSettings = CategoryTypeEnum.CourseSettings;
    CategoryType Gradebook = CategoryTypeEnum.Gradebook;
    CategoryType ReleaseSettings = CategoryTypeEnum.ReleaseSettings;
    CategoryType TableOfContents = CategoryTypeEnum.TableOfContents;
    CategoryType Announcements = CategoryTypeEnum.Announcements;
    CategoryType Group = CategoryTypeEnum.Group;
    CategoryType Blog = CategoryTypeEnum.Blog;
    CategoryType Wiki = CategoryTypeEnum.Wiki;
    CategoryType Task = CategoryTypeEnum.Task;
    CategoryType Collab = CategoryTypeEnum.Collab;
    CategoryType Assessment = CategoryTypeEnum.Assessment;
    CategoryType DiscussionBoard = CategoryTypeEnum.DiscussionBoard;
    CategoryType Message = CategoryTypeEnum.Message;
  }

  enum CategoryTypeEnum implements CategoryType {
    Content,
    ContentSettings,
    Course,
    CourseSettings,
    Gradebook,
    ReleaseSettings,
    TableOfContents,
    Announcements,
    Group,
    Blog,
    Wiki,
    Task,
    Collab,
    Assessment,
    DiscussionBoard,
    Message;
  }

  CategoryType getType();
  String getLocalizableName();
}
