package blackboard.data.content.avlrule;

import java.util.List;

/**
 * Met by the users, groups and institution roles its access list names.
 */
public class ACLCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 275112497500068725L;

  public ACLCriteria()
  {
    // Overwrites the DATE_RANGE type that the parent constructor sets, so a new ACL criteria never
    // reports the default type.
    setRuleType( RuleType.ACL );
  }

  /** Same as setNegate: a negated access list is met by everyone it does not name. */
  public void setNegated( boolean negated )
  {
    setNegate( negated );
  }

  /** The user entries of the access list when they were loaded with the criteria, else null. */
  @SuppressWarnings( "unchecked" )
  public List<ACLUserPredicate> getUserPredicates()
  {
    // No key is set in the constructor, so this is null until setUserPredicates is called.
    return (List<ACLUserPredicate>) _bbAttributes.getObject( "UserPredicates" );
  }

  public void setUserPredicates( List<ACLUserPredicate> userPredicates )
  {
    // Stored as given; the entries' CriteriaId values are not set or checked here.
    _bbAttributes.setObject( "UserPredicates", userPredicates );
  }

  /** The group entries of the access list when they were loaded with the criteria, else null. */
  @SuppressWarnings( "unchecked" )
  public List<ACLGroupPredicate> getGroupPredicates()
  {
    return (List<ACLGroupPredicate>) _bbAttributes.getObject( "GroupPredicates" );
  }

  public void setGroupPredicates( List<ACLGroupPredicate> groupPredicates )
  {
    _bbAttributes.setObject( "GroupPredicates", groupPredicates );
  }

  /** The institution role entries when they were loaded with the criteria, else null. */
  @SuppressWarnings( "unchecked" )
  public List<ACLPortalRolePredicate> getPortalRolePredicates()
  {
    return (List<ACLPortalRolePredicate>) _bbAttributes.getObject( "PortalRolePredicates" );
  }

  public void setPortalRolePredicates( List<ACLPortalRolePredicate> portalRolePredicates )
  {
    _bbAttributes.setObject( "PortalRolePredicates", portalRolePredicates );
  }
}
