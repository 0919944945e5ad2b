package blackboard.data.content.avlrule;


/**
 * Met by the users, groups and institution roles its access list names.
 */
public class ACLCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 275112497500068725L;

  public ACLCriteria()
  {
    setRuleType( RuleType.ACL );
  }
}
