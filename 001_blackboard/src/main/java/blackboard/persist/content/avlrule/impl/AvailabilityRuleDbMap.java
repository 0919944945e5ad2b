package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link AvailabilityRule} to avl_rule. A rule belongs to one content item and groups the
 * criteria (avl_crit) that must all hold for the item to be available.
 */
public class AvailabilityRuleDbMap
{
  /**
   * MAP is assigned before the static block runs, so the mappings below have a map to join.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(AvailabilityRule.class, "avl_rule");

  /** Binds the rule types to rule_type; 'U' (user rule) is the value the loader's SQL names. */
  public static final BbEnumMapping RULE_TYPE_MAPPING;

  static
  {
    MAP.addMapping(new IdMapping("id", AvailabilityRule.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // Both dates use NONE for insert and update alike, unlike the fields below.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    // RULE_TYPE_MAPPING is a blank final, so it must be assigned exactly once, here, before it is
    // added to MAP.
    RULE_TYPE_MAPPING = new BbEnumMapping("RuleType", "rule_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    // These codes are what rule_type holds in stored rows; changing one leaves existing rows
    // unmatched.
    RULE_TYPE_MAPPING.bind(AvailabilityRule.Type.USER, "U");
    RULE_TYPE_MAPPING.bind(AvailabilityRule.Type.SYSTEM, "S");
    RULE_TYPE_MAPPING.bind(AvailabilityRule.Type.PRIMARY, "P");
    // DEFAULT has no code of its own; setDefault makes it this mapping's fallback.
    RULE_TYPE_MAPPING.setDefault(AvailabilityRule.Type.DEFAULT);
    MAP.addMapping(RULE_TYPE_MAPPING);
  }
}
