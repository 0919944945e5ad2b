/*
 * Holds the settings of one attached file in named slots of the inherited _bbAttributes store: the
 * owning content item's id, the action to take, a registry and, for packages, the child files. The
 * constructor seeds each of these slots, so the getters return defaults before any setter runs.
 * The nested Action enum lists the three actions, with LINK as the default.
 */
package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.registry.Registry;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.List;

/**
 * A file attached to a content item, and what the item does with it: link to it, embed it or
 * unpack it (a package).
 */
public class ContentFile extends AbstractContentFile
{
  private static final long serialVersionUID = 258244340801535048L;

  public static final DataType DATA_TYPE = new DataType( ContentFile.class );

  public ContentFile()
  {
    // Starts unset, so a file not yet tied to an item reads back as Id.UNSET_ID through
    // getContentId.
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "Action", Action.DEFAULT );
    // Registry and child files start null, and getRegistry and getChildFiles return that null
    // until a setter stores a value.
    _bbAttributes.setObject( "Registry", null );
    _bbAttributes.setObject( "ChildFiles", null );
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

  public Action getAction()
  {
    return (Action) _bbAttributes.getBbEnum( "Action" );
  }

  public void setAction( Action action )
  {
    _bbAttributes.setBbEnum( "Action", action );
  }

  public Registry getRegistry()
  {
    return (Registry) _bbAttributes.getObject( "Registry" );
  }

  public void setRegistry( Registry registry )
  {
    _bbAttributes.setObject( "Registry", registry );
  }

  /**
   * Returns the files unpacked from this file when it is a package, or null.
   */
  public List<ChildFile> getChildFiles()
  {
    // The cast is unchecked; the result is whatever object setChildFiles last stored under this
    // key.
    return (List<ChildFile>) _bbAttributes.getObject( "ChildFiles" );
  }

  public void setChildFiles( List<ChildFile> childFiles )
  {
    _bbAttributes.setObject( "ChildFiles", childFiles );
  }

  /**
   * What an item does with an attached file.
   */
  public static final class Action extends BbEnum
  {
    private static final long serialVersionUID = -5120880386815127880L;

    public static final Action LINK = new Action( "LINK" );
    public static final Action EMBED = new Action( "EMBED" );
    public static final Action PACKAGE = new Action( "PACKAGE" );
    /**
     * defineDefault marks LINK as the default, and the constructor stores DEFAULT, so a new file
     * links unless setAction changes it.
     */
    public static final Action DEFAULT = (Action) defineDefault( LINK );

    private Action( String fieldName )
    {
      super( fieldName );
    }

    public static Action[] getValues()
    {
      return (Action[]) getValues( Action.class );
    }

    public static Action fromExternalString( String externalString )
    {
      return (Action) fromExternalString( externalString, Action.class );
    }
  }
}
