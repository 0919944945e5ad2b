package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A per-forum setting (forum_registry), such as the grade handle that ties a graded forum to a
 * course link.
 */
public class ForumRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -4212508993519838950L;

  public static final DataType DATA_TYPE = new DataType( ForumRegistryEntry.class );

  public ForumRegistryEntry()
  {
    super();
    // Until setForumId is called the forum id is Id.UNSET_ID. There is only a no-argument
    // constructor, so forum, key and value are set afterwards.
    _bbAttributes.setId( "ForumId", Id.UNSET_ID );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getForumId()
  {
    return _bbAttributes.getSafeId( "ForumId" );
  }

  public void setForumId( Id forumId )
  {
    _bbAttributes.setId( "ForumId", forumId );
  }
}
