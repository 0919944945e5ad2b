package blackboard.data.content.avlrule;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.List;

/**
 * A rule that decides when a content item is available to a user (adaptive release): its
 * criteria (dates, grades, membership...) must all be met. Each item has at most one PRIMARY rule,
 * made by the system; USER rules are made by instructors.
 */
public class AvailabilityRule extends BbObject
{
  private static final long serialVersionUID = 524081565868041121L;

  public static final DataType DATA_TYPE = new DataType( AvailabilityRule.class );

  public AvailabilityRule()
  {
    // Every attribute gets a default, so a new rule has no content, no title, type USER and no
    // loaded criteria.
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setBbEnum( "RuleType", Type.DEFAULT );
    // Null means the criteria were not loaded, not that the rule has none.
    _bbAttributes.setObject( "AvailabilityCriteria", null );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id contentId )
  {
    _bbAttributes.setId( "ContentId", contentId );
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public Type getType()
  {
    return (Type) _bbAttributes.getBbEnum( "RuleType" );
  }

  public void setType( Type ruleType )
  {
    _bbAttributes.setBbEnum( "RuleType", ruleType );
  }

  /**
   * Returns the criteria of the rule when they were loaded with it, else null.
   */
  public List<AvailabilityCriteria> getAvailabilityCriteria()
  {
    // Unchecked cast: whatever list was stored under this key is returned as is.
    return (List<AvailabilityCriteria>) _bbAttributes.getObject( "AvailabilityCriteria" );
  }

  public void setAvailabilityCriteria( List<AvailabilityCriteria> availabilityCriteria )
  {
    _bbAttributes.setObject( "AvailabilityCriteria", availabilityCriteria );
  }

  /**
   * True when one of the rule's loaded criteria is a date range.
   */
  public boolean hasDateRangeCriteria()
  {
    List<AvailabilityCriteria> criteria = getAvailabilityCriteria();
    // Criteria that were not loaded count as no date range, so false here does not prove the rule
    // has none.
    if ( criteria != null )
    {
      for ( AvailabilityCriteria c : criteria )
      {
        if ( c instanceof DateRangeCriteria )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Who made a rule: the system (SYSTEM and PRIMARY rules) or an instructor (USER).
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = -3399145071602812219L;

    public static final Type USER = new Type( "USER" );
    public static final Type SYSTEM = new Type( "SYSTEM" );
    public static final Type PRIMARY = new Type( "PRIMARY" );
    /**
     * New rules start as USER, the type of a rule an instructor makes.
     */
    public static final Type DEFAULT = (Type) defineDefault( USER );

    private Type( String fieldName )
    {
      super( fieldName );
    }

    public static Type[] getValues()
    {
      return (Type[]) getValues( Type.class );
    }

    public static Type fromExternalString( String externalString )
    {
      return (Type) fromExternalString( externalString, Type.class );
    }
  }
}
