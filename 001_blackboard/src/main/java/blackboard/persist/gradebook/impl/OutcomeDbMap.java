/*
 * Builds once, at class load, the mapping between Outcome properties and rows of the
 * gradebook_grade table, and holds it in the shared MAP that the persister passes to doPersist for
 * each grade. It covers the row key, the owning course membership and outcome definition, a coded
 * status, four attempt references, and the average score, manual score and manual grade.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BigDecimalMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * DB Object mapping for the Grade class
 *
 */
@Deprecated
public class OutcomeDbMap
{
  /**
   * MAP must be declared above the static block, because static initializers run in textual order
   * and the block would otherwise find it null.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Outcome.class, "gradebook_grade");
  
  //database columns
  private static final String STATUS = "status";
  private static final String MANUAL_SCORE = "manual_score";
  private static final String MANUAL_GRADE = "manual_grade";
  private static final String GRADEBOOK_MAIN_PK1 = "gradebook_main_pk1";
  
  static
  {    
    // The key maps to pk1 with uses OUTPUT and NONE; every other mapping in this class uses INPUT
    // and INPUT.
    MAP.addMapping(new IdMapping("id", Outcome.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("courseMembershipId", CourseMembership.DATA_TYPE, "course_users_pk1", Use.INPUT, Use.INPUT, false));    
    // Reuses the same column constant as the table's foreign key to its outcome definition.
    MAP.addMapping(new IdMapping("outcomeDefinitionId", OutcomeDefinition.DATA_TYPE, GRADEBOOK_MAIN_PK1, Use.INPUT, Use.INPUT, false));
    
    // Only GRADED ("1") and NEEDSGRADING ("2") get column codes here; DEFAULT is registered
    // through setDefault rather than bound to a code.
    BbEnumMapping gradebookStatus = new BbEnumMapping("gradebookStatus", STATUS, Use.INPUT, Use.INPUT, false, true);
    gradebookStatus.bind(Outcome.GradebookStatus.GRADED, "1");
    gradebookStatus.bind(Outcome.GradebookStatus.NEEDSGRADING, "2");  
    gradebookStatus.setDefault(Outcome.GradebookStatus.DEFAULT);
    MAP.addMapping(gradebookStatus);
    
    // The four attempt references share the Attempt data type and differ only in property and
    // column names.
    MAP.addMapping(new IdMapping("highestAttemptId", Attempt.DATA_TYPE, "highest_attempt_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("lowestAttemptId", Attempt.DATA_TYPE, "lowest_attempt_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("lastAttemptId", Attempt.DATA_TYPE, "last_attempt_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("firstAttemptId", Attempt.DATA_TYPE, "first_attempt_pk1", Use.INPUT, Use.INPUT, false));
    
    // Both scores are mapped through their BigDecimal properties.
    MAP.addMapping(new BigDecimalMapping("averageScoreBigDecimal", "average_score", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("manualGrade", MANUAL_GRADE, Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BigDecimalMapping("manualScoreBigDecimal", MANUAL_SCORE, Use.INPUT, Use.INPUT, false));
  }
}
