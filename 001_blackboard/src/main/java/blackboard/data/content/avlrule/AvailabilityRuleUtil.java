package blackboard.data.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;

/**
 * Operations on whole availability rules; copying a rule's criteria one by one under another rule
 * goes through the copy methods of {@link AvailabilityCriteriaUtil}, chosen by the criteria's type.
 */
public class AvailabilityRuleUtil
{
  /**
   * Filled on first use by getCriteriaUtil; always read it through that method.
   */
  private AvailabilityCriteriaUtil _criteriaUtil;

  /**
   * Copies one criteria (with the access list of an ACL criteria) as a new criteria of the rule
   * ruleIdTarget.
   */
  public void copyCriteria( AvailabilityCriteria criteriaSource, Id ruleIdTarget )
    throws PersistenceException, ValidationException
  {
    // Types are compared by identity. A type with no branch below is skipped without error, and
    // nothing is copied.
    AvailabilityCriteria.RuleType type = criteriaSource.getRuleType();
    if ( type == AvailabilityCriteria.RuleType.ACL )
    {
      getCriteriaUtil().copyACLCriteria( criteriaSource, ruleIdTarget );
    }
    else if ( type == AvailabilityCriteria.RuleType.DATE_RANGE )
    {
      getCriteriaUtil().copyDateCriteria( criteriaSource, ruleIdTarget );
    }
    else if ( type == AvailabilityCriteria.RuleType.CONTENT_REVIEWED )
    {
      getCriteriaUtil().copyContentReviewedCriteria( criteriaSource, ruleIdTarget );
    }
    else if ( type == AvailabilityCriteria.RuleType.GRADE_COMPLETED )
    {
      getCriteriaUtil().copyGradeCompletedCriteria( criteriaSource, ruleIdTarget );
    }
    else if ( type == AvailabilityCriteria.RuleType.GRADE_RANGE
              || type == AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT )
    {
      getCriteriaUtil().copyGradeRangeCriteria( criteriaSource, ruleIdTarget );
    }
    else if ( type == AvailabilityCriteria.RuleType.PRE_CONTENT_COMPLETED )
    {
      // Copied here directly: only the target rule, the negate flag and the prerequisite item
      // carry over.
      PreContentCompletedCriteria target = new PreContentCompletedCriteria();
      target.setRuleId( ruleIdTarget );
      target.setNegate( criteriaSource.getNegate() );
      // Throws ClassCastException when a criteria of this type is not a
      // PreContentCompletedCriteria.
      target.setContentId( ( (PreContentCompletedCriteria) criteriaSource ).getContentId() );
      AvailabilityCriteriaDbPersister.Default.getInstance().persist( target );
    }
  }

  private AvailabilityCriteriaUtil getCriteriaUtil() throws PersistenceException
  {
    if ( _criteriaUtil == null )
    {
      _criteriaUtil = AvailabilityCriteriaUtil.getInstance();
    }
    return _criteriaUtil;
  }
}
