/*
 * Holds the fields that every kind of availability condition shares, in the inherited
 * _bbAttributes store: the rule it belongs to, a negate flag and the rule type. The constructor
 * sets the rule id to unset, negate to false and the type to DEFAULT. Subclasses such as
 * ACLCriteria replace the type in their own constructors, which run after this one. The nested
 * RuleType enum lists the seven kinds.
 */
package blackboard.data.content.avlrule;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One condition of an availability rule. The kind of condition is its rule type; each kind is a
 * subclass holding the values it needs. A negated criterion is met when its condition is not.
 */
public abstract class AvailabilityCriteria extends BbObject
{
  private static final long serialVersionUID = 222253470556319514L;

  /**
   * ACLCriteria does not override getDataType, so it reports this same tag.
   */
  public static final DataType DATA_TYPE = new DataType( AvailabilityCriteria.class );

  public AvailabilityCriteria()
  {
    _bbAttributes.setId( "RuleId", Id.UNSET_ID );
    // False by default, so a new criterion is met exactly when its condition holds.
    _bbAttributes.setBoolean( "Negate", false );
    _bbAttributes.setBbEnum( "RuleType", RuleType.DEFAULT );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getRuleId()
  {
    return _bbAttributes.getSafeId( "RuleId" );
  }

  public void setRuleId( Id ruleId )
  {
    _bbAttributes.setId( "RuleId", ruleId );
  }

  public boolean getNegate()
  {
    return _bbAttributes.getSafeBoolean( "Negate" );
  }

  public void setNegate( boolean negate )
  {
    _bbAttributes.setBoolean( "Negate", negate );
  }

  public RuleType getRuleType()
  {
    return (RuleType) _bbAttributes.getBbEnum( "RuleType" );
  }

  public void setRuleType( RuleType ruleType )
  {
    _bbAttributes.setBbEnum( "RuleType", ruleType );
  }

  /**
   * The kinds of criteria.
   */
  public static final class RuleType extends BbEnum
  {
    private static final long serialVersionUID = 5873924041172317410L;

    public static final RuleType ACL = new RuleType( "ACL" );
    public static final RuleType CONTENT_REVIEWED = new RuleType( "CONTENT_REVIEWED" );
    public static final RuleType DATE_RANGE = new RuleType( "DATE_RANGE" );
    public static final RuleType GRADE_COMPLETED = new RuleType( "GRADE_COMPLETED" );
    public static final RuleType GRADE_RANGE = new RuleType( "GRADE_RANGE" );
    public static final RuleType GRADE_RANGE_PERCENT = new RuleType( "GRADE_RANGE_PERCENT" );
    public static final RuleType PRE_CONTENT_COMPLETED = new RuleType( "PRE_CONTENT_COMPLETED" );
    /**
     * DATE_RANGE is the default, and a subclass that never calls setRuleType keeps it.
     */
    public static final RuleType DEFAULT = (RuleType) defineDefault( DATE_RANGE );

    private RuleType( String fieldName )
    {
      super( fieldName );
    }

    public static RuleType[] getValues()
    {
      return (RuleType[]) getValues( RuleType.class );
    }

    /**
     * Maps a stored string back to one of these constants through the BbEnum helper.
     */
    public static RuleType fromExternalString( String externalString )
    {
      return (RuleType) fromExternalString( externalString, RuleType.class );
    }
  }
}
