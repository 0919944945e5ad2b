package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A file attached to an item: its name (path in the item's folder or in the content
 * collection), the name of the link shown for it, its size and where it is stored.
 */
public abstract class AbstractContentFile extends BbObject
{
  private static final long serialVersionUID = 203696414839119405L;

  /**
   * Every key gets a value up front: no name, no link name, size 0 and the default storage.
   */
  public AbstractContentFile()
  {
    _bbAttributes.setString( "Name", null );
    _bbAttributes.setString( "LinkName", null );
    _bbAttributes.setLong( "Size", 0L );
    _bbAttributes.setBbEnum( "StorageType", StorageType.DEFAULT );
  }

  public String getName()
  {
    return _bbAttributes.getString( "Name" );
  }

  /**
   * For LOCAL files this is the path in the item's folder; for CS and PUBLIC it is the path in the
   * content collection.
   */
  public void setName( String name )
  {
    _bbAttributes.setString( "Name", name );
  }

  public String getLinkName()
  {
    return _bbAttributes.getString( "LinkName" );
  }

  public void setLinkName( String linkName )
  {
    _bbAttributes.setString( "LinkName", linkName );
  }

  public long getSize()
  {
    return _bbAttributes.getSafeLong( "Size" );
  }

  public void setSize( long size )
  {
    _bbAttributes.setLong( "Size", size );
  }

  public StorageType getStorageType()
  {
    return (StorageType) _bbAttributes.getBbEnum( "StorageType" );
  }

  public void setStorageType( StorageType storageType )
  {
    _bbAttributes.setBbEnum( "StorageType", storageType );
  }

  /**
   * Where a file is stored: in the item's own folder (LOCAL) or in the content collection (CS);
   * PUBLIC files are content collection files open to everybody.
   */
  public static final class StorageType extends BbEnum
  {
    private static final long serialVersionUID = 2713396457183641045L;

    public static final StorageType LOCAL = new StorageType( "LOCAL" );
    public static final StorageType CS = new StorageType( "CS" );
    public static final StorageType PUBLIC = new StorageType( "PUBLIC" );
    /**
     * DEFAULT stands for LOCAL, so a new file is taken to be in the item's own folder until
     * setStorageType changes it.
     */
    public static final StorageType DEFAULT = (StorageType) defineDefault( LOCAL );

    private StorageType( String fieldName )
    {
      super( fieldName );
    }

    public static StorageType[] getValues()
    {
      return (StorageType[]) getValues( StorageType.class );
    }

    /**
     * Turns an external name back into one of the constants above.
     */
    public static StorageType fromExternalString( String externalString )
    {
      return (StorageType) fromExternalString( externalString, StorageType.class );
    }
  }
}
