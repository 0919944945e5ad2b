/*
 * Holds the id of the content item that must be reviewed and tags itself CONTENT_REVIEWED.
 * AvailabilityRuleUtil.copyCriteria switches on that rule type to pick the copy method.
 */
package blackboard.data.content.avlrule;

import blackboard.persist.Id;

/**
 * Met once the user has marked another content item as reviewed.
 */
public class ContentReviewedCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 522712043171441383L;

  public ContentReviewedCriteria()
  {
    _bbAttributes.setId( "ReviewedContentId", Id.UNSET_ID );
    // Set here, so every new object already reports its kind without a call from the caller.
    setRuleType( RuleType.CONTENT_REVIEWED );
  }

  public Id getReviewedContentId()
  {
    return _bbAttributes.getSafeId( "ReviewedContentId" );
  }

  public void setReviewedContentId( Id reviewedContentId )
  {
    _bbAttributes.setId( "ReviewedContentId", reviewedContentId );
  }
}
