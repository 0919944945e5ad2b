package blackboard.data.course.convert.impl;

import blackboard.data.content.Content;
import blackboard.data.course.convert.CourseContentUltraConversion;
import blackboard.data.course.convert.UltraConversionReport;

/**
 * Base class for content handlers that are just stubs. Content the handler supports is
 * reported as convertible, and conversion returns an empty report.
 *
 */
public abstract class BaseContentNoOpUltraConversion implements CourseContentUltraConversion {
  /**
   * Unsupported content gets NONE and never CONVERT.
   */
  @Override
  public SupportLevel getSupportLevel(Content content) {
    return supports(content) ? SupportLevel.CONVERT : SupportLevel.NONE;
  }

  @Override
  public UltraConversionReport convert(Content content) {
    // Always a new empty report, so merging it into a larger report adds nothing.
    return new BaseUltraConversionReport();
  }
}
