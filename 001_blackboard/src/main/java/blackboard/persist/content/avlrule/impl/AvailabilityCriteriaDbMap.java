/*
 * Maps the avl_crit table onto AvailabilityCriteria objects and picks, for each row, which
 * concrete criteria class to build. The static block registers every column mapping on the shared
 * MAP instance. It also builds the enum mapping between crit_type text and RuleType constants, and
 * fills the RuleType-to-class lookup. When a row is read, newObjectInstance first unmarshalls only
 * the rule-type column, then instantiates the class registered for that type, so loading yields
 * the subclass matching the stored type.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.ContentReviewedCriteria;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.content.avlrule.GradeCompletedCriteria;
import blackboard.data.content.avlrule.GradeRangeCriteria;
import blackboard.data.content.avlrule.PreContentCompletedCriteria;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AvailabilityCriteriaDbMap extends DbBbObjectMap
{
  /**
   * Static initializers run in textual order, so MAP exists before the static block below calls
   * addMapping on it; moving this declaration after the block would break class initialization.
   */
  public static final DbObjectMap MAP = new AvailabilityCriteriaDbMap("avl_crit");

  public static final BbEnumMapping RULE_TYPE_MAPPING;
  public static final Map<AvailabilityCriteria.RuleType, Class<?>> _ruleTypeMap;

  public AvailabilityCriteriaDbMap(String strTableName)
  {
    super(AvailabilityCriteria.class, strTableName);
  }

  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
  {
    // The "RuleType" mapping is the one added to MAP in the static block, so this method depends
    // on that block having run.
    Mapping map = getMapping("RuleType");
    AvailabilityCriteria.RuleType ruleType = (AvailabilityCriteria.RuleType)map.unmarshall(null, rst, strTableAlias);
    // Example: a row whose crit_type is "GRADE_RANGE_PERCENT" unmarshalls to
    // RuleType.GRADE_RANGE_PERCENT, which looks up GradeRangeCriteria.class.
    Class<?> objectClass = _ruleTypeMap.get(ruleType);
    // A RuleType with no entry in _ruleTypeMap, including a null result, skips this branch and
    // ends in the exception below.
    if (objectClass != null)
    {
      try
      {
        // Reflection needs an accessible no-argument constructor on the criteria class; any
        // failure is rethrown as a PersistenceException that keeps the original cause.
        return objectClass.newInstance();
      }
      catch (Exception err)
      {
        throw new PersistenceException(err.getMessage(), err);
      }
    }

    throw new PersistenceException("Unable to determine rule type.");
  }

  static
  {
    MAP.addMapping(new IdMapping("id", AvailabilityCriteria.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE,
        true));

    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    MAP.addMapping(new BigDecimalMapping("MaxScoreBigDecimal", "max_score", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false, Integer.valueOf(15), true));
    MAP.addMapping(new BigDecimalMapping("MinScoreBigDecimal", "min_score", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false, Integer.valueOf(15), true));

    MAP.addMapping(new IdMapping("RuleId", AvailabilityRule.DATA_TYPE, "avl_rule_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));

    MAP.addMapping(new IdMapping("ReviewedContentId", Content.DATA_TYPE, "reviewed_content_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));

    MAP.addMapping(new IdMapping("OutcomeDefinitionId", OutcomeDefinition.DATA_TYPE, "gradebook_main_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
        false));

    MAP.addMapping(new BooleanMapping("Negate", "negate_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));

    RULE_TYPE_MAPPING = new BbEnumMapping("RuleType", "crit_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false);
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.ACL, "ACL");
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.CONTENT_REVIEWED, "CONTENT_REVIEWED");
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.DATE_RANGE, "DATE_RANGE");
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.GRADE_COMPLETED, "GRADE_COMPLETED");
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.GRADE_RANGE, "GRADE_RANGE");
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT, "GRADE_RANGE_PERCENT");
    // This constant's stored text comes from getFieldName() rather than a literal, so the column
    // value follows whatever that method returns.
    RULE_TYPE_MAPPING.bind(AvailabilityCriteria.RuleType.PRE_CONTENT_COMPLETED, AvailabilityCriteria.RuleType.PRE_CONTENT_COMPLETED.getFieldName());

    // DEFAULT is registered as the fallback constant of this enum mapping.
    RULE_TYPE_MAPPING.setDefault(AvailabilityCriteria.RuleType.DEFAULT);

    MAP.addMapping(RULE_TYPE_MAPPING);

    // A plain HashMap, filled only in this block and afterwards only read by newObjectInstance.
    _ruleTypeMap = new HashMap<>();

    _ruleTypeMap.put(AvailabilityCriteria.RuleType.ACL, ACLCriteria.class);
    _ruleTypeMap.put(AvailabilityCriteria.RuleType.CONTENT_REVIEWED, ContentReviewedCriteria.class);
    _ruleTypeMap.put(AvailabilityCriteria.RuleType.GRADE_COMPLETED, GradeCompletedCriteria.class);
    _ruleTypeMap.put(AvailabilityCriteria.RuleType.GRADE_RANGE, GradeRangeCriteria.class);
    // Both grade-range types build the same class, so the class alone does not tell a percent
    // range from a plain one.
    _ruleTypeMap.put(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT, GradeRangeCriteria.class);
    _ruleTypeMap.put(AvailabilityCriteria.RuleType.DATE_RANGE, DateRangeCriteria.class);
    _ruleTypeMap.put(AvailabilityCriteria.RuleType.PRE_CONTENT_COMPLETED, PreContentCompletedCriteria.class);
  }
}
