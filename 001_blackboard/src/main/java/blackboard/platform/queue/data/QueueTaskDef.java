/*
 * Attribute keys under which QueueTask stores and reads each of its fields in its inherited
 * attribute map.
 */
package blackboard.platform.queue.data;

import blackboard.data.BbObjectDef;

public interface QueueTaskDef extends BbObjectDef
{
  String TITLE           = "Title";

  String TYPE            = "Type";

  String STATUS          = "Status";

  String INITIATOR_USER_ID = "InitiatorUserId";

  String ENTRY_NODE      = "EntryNode";

  String PROCESS_NODE    = "ProcessNode";

  String START_DATE      = "StartDate";

  String END_DATE        = "EndDate";

  /**
   * Holds plain text such as a comma-separated list, a serialized object or Properties XML,
   * depending on which QueueTask setter wrote it.
   */
  String ARGUMENTS       = "Arguments";

  String RESULTS         = "Results";

  String CONCURRENCY_GROUP = "ConcurrencyGroup";

  String COURSEID        = "CourseId";

  String PROGRESS        = "Progress";
}
