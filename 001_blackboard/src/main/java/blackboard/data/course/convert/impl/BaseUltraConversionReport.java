/*
 * Keeps report messages in an in-memory list in insertion order. Messages are appended singly or
 * merged from another report. Lookups by status and object drive addConditionalSuccessMessage,
 * which records a final outcome per object after the other messages for it.
 */
package blackboard.data.course.convert.impl;

import blackboard.data.Identifiable;
import blackboard.data.course.convert.UltraConversionCategory;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.data.course.convert.UltraConversionRiskClassification;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class BaseUltraConversionReport implements UltraConversionReport {
  private List<UltraConversionMessage> _messages;

  public BaseUltraConversionReport() {
    _messages = new ArrayList<>();
  }

  @Override
  public List<UltraConversionMessage> getMessages() {
    // Returns the list itself, so callers that add to it change this report directly.
    return _messages;
  }

  @Override
  public UltraConversionReport addMessage(UltraConversionMessage ucm) {
    _messages.add(ucm);
    return this;
  }

  @Override
  public UltraConversionReport mergeMessages(UltraConversionReport ucr) {
    // Appends the other report's messages after existing ones without removing duplicates.
    _messages.addAll(ucr.getMessages());
    return this;
  }

  /**
   * Matches messages by the object's id; messages without an object id never match.
   *
   */
  @Override
  public boolean isMessagePresentWithStatusForObject(UltraConversionMessage.UltraConversionStatus status, Identifiable object) {
    List<UltraConversionMessage> messages = getMessages();
    for (UltraConversionMessage message : messages) {
      Id messageObjectId = message.getObjectId();
      if (message.getStatus().equals(status) && messageObjectId != null && messageObjectId.equals(object.getId())) {
        return true;
      }
    }

    return false;
  }

  /**
   * If there were no failures for the object, adds the partial message when a partial
   * message is already present, otherwise the success message.
   *
   */
  @Override
  public void addConditionalSuccessMessage(Identifiable object, String partialKey, String successKey, UltraConversionCategory category, UltraConversionRiskClassification partialClassification, UltraConversionRiskClassification successClassification) {
    // nothing is added once a failure was recorded for the object
    if (!isMessagePresentWithStatusForObject(UltraConversionMessage.UltraConversionStatus.Failure, object)) {
      // A Partial already recorded for the object downgrades the result to a Partial carrying
      // partialKey and partialClassification. With neither a failure nor a partial present, the
      // result is a Success with successKey.
      if (isMessagePresentWithStatusForObject(UltraConversionMessage.UltraConversionStatus.Partial, object)) {
        addMessage(new BaseUltraConversionMessage(partialKey, UltraConversionMessage.UltraConversionStatus.Partial, category, object, partialClassification));
      } else {
        addMessage(new BaseUltraConversionMessage(successKey, UltraConversionMessage.UltraConversionStatus.Success, category, object, successClassification));
      }
    }
  }

  @Override
  public List<ReportSummaryItem> summarizeErrors() {
    ArrayList<ReportSummaryItem> summaryItems = new ArrayList<>();
    // Counts every non-Success message (Failure, Partial and Unavailable) by the category type's
    // name. For example, two Content failures and one Gradebook partial give items (Content, 2)
    // and (Gradebook, 1), in the unspecified order of the grouping map.
    getMessages().stream().filter(m -> m.getStatus() != UltraConversionMessage.UltraConversionStatus.Success).collect(Collectors.groupingBy(message -> message.getCategory().getType().toString(), Collectors.counting())).forEach(
      (messageType, count) -> summaryItems.add(new ReportSummaryItem(messageType, count))
    );
    return summaryItems;
  }

  @Override
  public void removeDuplicates() {
    // Keeps the first occurrence of each message as defined by its equals, in order. It replaces
    // the list with a new one, so lists obtained earlier from getMessages no longer reflect this
    // report.
    _messages = _messages.stream().distinct().collect(Collectors.toList());
  }
}
