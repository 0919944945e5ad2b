package blackboard.data.course.convert;

import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;

/**
 * Represents a message for a single object or aspect of the conversion. The messages are
 * used to assess the success/failure of the overall conversion and indicate problems and
 * needed remediation for the course.
 *
 */
public interface UltraConversionMessage {
  enum UltraConversionStatus {
    Success,    // this aspect of the conversion completed with no issues
    Failure,    // this aspect of the conversion could not be completed
    Partial,    // this aspect of the conversion completed but data may have been lost
    Unavailable // this aspect of the conversion could not be inspected
  }

  /**
   * A localization key rather than display text; the report is localized only when saved.
   */
  String getLocalizableMessage();

  UltraConversionStatus getStatus();

  UltraConversionCategory getCategory();

  Id getObjectId();
  LocalizableMessage getObjectLocalizableName();
  String getObjectName();

  /**
   * Implementations that do not classify risk report None, so callers never need to handle a null
   * from the default.
   */
  default UltraConversionRiskClassification getRiskClassification() {
    return UltraConversionRiskClassification.None;
  }
}
