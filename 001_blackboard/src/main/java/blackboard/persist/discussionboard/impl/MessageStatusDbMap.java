/*
 * Declares a column mapping for MessageStatus objects in a static initializer. Every mapping uses
 * the same text for property and column, so result columns must be spelled exactly as written
 * here. The values cover tree position, read and flag indicators, child and view counts, a topic
 * string and an average rating.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class MessageStatusDbMap
{
  /**
   * No table name is given, and every mapping below is INPUT on both sides.
   */
  public static final DbObjectMap MAP =
    new DbBbObjectMap(blackboard.data.discussionboard.MessageStatus.class,"");

  static {
    // Ancestor, Ancestor_Distance and Parent_Position are integers describing where a message sits
    // relative to other messages.
    MAP.addMapping(new IntegerMapping("Ancestor", "Ancestor", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Ancestor_Distance", "Ancestor_Distance", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Parent_Position", "Parent_Position", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // Read_Ind, Important_Ind, Attachment_Ind and Subscribed_Ind are booleans read from columns of
    // the same names.
    MAP.addMapping(new BooleanMapping("Read_Ind", "Read_Ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Important_Ind", "Important_Ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Attachment_Ind", "Attachment_Ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("Subscribed_Ind", "Subscribed_Ind", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // topic is the only string here, and it passes the same extra true as the string mappings in
    // MessageDbMap.
    MAP.addMapping(new StringMapping("topic", "topic", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false, true));   
    MAP.addMapping(new IntegerMapping("number_of_children","number_of_children", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // Kept apart from number_of_children, so the result must supply both counts.
    MAP.addMapping(new IntegerMapping("number_of_children_nodraft","number_of_children_nodraft", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("Total_Views","Total_Views", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // Uses BigDecimal, so a fractional average rating is kept rather than cut to an integer.
    MAP.addMapping(new BigDecimalMapping("Average_Rating","Average_Rating", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    // TotalCount and ReadCount are separate integer columns.
    MAP.addMapping(new IntegerMapping("TotalCount","TotalCount", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("ReadCount","ReadCount", Mapping.Use.INPUT,
                                Mapping.Use.INPUT, false));
  }
}
