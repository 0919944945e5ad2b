package blackboard.data.content.avlrule;

import blackboard.persist.Id;

/**
 * Met once the user has completed the item before this one (sequential learning modules).
 */
public class PreContentCompletedCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 838867152643171423L;

  public PreContentCompletedCriteria()
  {
    // This is the same attribute key that ContentReviewedCriteria uses. The kind of criteria comes
    // only from the rule type set next.
    _bbAttributes.setId( "ReviewedContentId", Id.UNSET_ID );
    setRuleType( RuleType.PRE_CONTENT_COMPLETED );
  }

  public Id getReviewedContentId()
  {
    return _bbAttributes.getSafeId( "ReviewedContentId" );
  }

  public void setReviewedContentId( Id reviewedContentId )
  {
    _bbAttributes.setId( "ReviewedContentId", reviewedContentId );
  }

  /** The item that must be completed first; the same value as the reviewed content id. */
  public Id getContentId()
  {
    return getReviewedContentId();
  }

  /**
   * Writes the reviewed content id, so the two ids can never differ.
   */
  public void setContentId( Id contentId )
  {
    setReviewedContentId( contentId );
  }
}
