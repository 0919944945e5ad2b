/*
 * Names a grade center column by its outcome definition id and tags itself GRADE_COMPLETED.
 * GradeRangeCriteria extends it and overwrites that type with GRADE_RANGE once this constructor
 * has run.
 */
package blackboard.data.content.avlrule;

import blackboard.persist.Id;

/**
 * Met once the user has a grade in a grade center column.
 */
public class GradeCompletedCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 658092476642217476L;

  public GradeCompletedCriteria()
  {
    // UNSET_ID until a column is chosen.
    _bbAttributes.setId( "OutcomeDefinitionId", Id.UNSET_ID );
    setRuleType( RuleType.GRADE_COMPLETED );
  }

  public Id getOutcomeDefinitionId()
  {
    return _bbAttributes.getSafeId( "OutcomeDefinitionId" );
  }

  public void setOutcomeDefinitionId( Id outcomeDefinitionId )
  {
    _bbAttributes.setId( "OutcomeDefinitionId", outcomeDefinitionId );
  }
}
