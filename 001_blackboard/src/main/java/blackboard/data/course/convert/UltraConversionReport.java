/*
 * Holds the conversion messages for a report and lets reports be combined. It derives per-category
 * error counts and a de-duplicated message list from them.
 */
package blackboard.data.course.convert;

import blackboard.data.Identifiable;
import blackboard.data.course.convert.impl.ReportSummaryItem;

import java.util.List;

/**
 * A report is a collection of conversion messages.
 *
 */
public interface UltraConversionReport {
  List<UltraConversionMessage> getMessages();

  UltraConversionReport addMessage(UltraConversionMessage ucm);
  UltraConversionReport mergeMessages(UltraConversionReport ucr);

  /**
   * Answers whether any message with the given status refers to the given object.
   */
  boolean isMessagePresentWithStatusForObject(UltraConversionMessage.UltraConversionStatus status, Identifiable object);

  void addConditionalSuccessMessage(Identifiable object, String partialKey, String successKey,
      UltraConversionCategory category, UltraConversionRiskClassification partialClassification,
      UltraConversionRiskClassification successClassification);

  List<ReportSummaryItem> summarizeErrors();

  void removeDuplicates();
}
