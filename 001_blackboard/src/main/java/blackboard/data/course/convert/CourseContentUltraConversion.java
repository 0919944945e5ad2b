package blackboard.data.course.convert;

import blackboard.data.content.Content;

/**
 * Converts one kind of course content for an Ultra course.
 */
public interface CourseContentUltraConversion
{
  /**
   * How far a content item can be converted: fully (CONVERT) or not at all (NONE).
   */
  public enum SupportLevel
  {
    /**
     * Partial changes are not a level here. They appear as report messages with Partial status, as
     * in commonContentConversions.
     */
    CONVERT, NONE
  }

  /** Whether this conversion handles the content's kind. */
  public boolean supports(Content content);

  public SupportLevel getSupportLevel(Content content);

  public UltraConversionReport convert(Content content);
}
