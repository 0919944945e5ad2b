package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A content package (cartridge or e-pack) that a course was built from. Students may need a pin to
 * reach its content; the identifier names it to the publisher.
 */
public class Cartridge extends BbObject
{
  private static final long serialVersionUID = 1877419013906355040L;

  public static final DataType DATA_TYPE = new DataType( Cartridge.class );

  public Cartridge()
  {
    _bbAttributes.setString( "Identifier", null );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "PublisherName", null );
    _bbAttributes.setBbEnum( "Type", Type.DEFAULT );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getIdentifier()
  {
    return _bbAttributes.getString( "Identifier" );
  }

  public void setIdentifier( String identifier )
  {
    _bbAttributes.setString( "Identifier", identifier );
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  public String getPublisherName()
  {
    return _bbAttributes.getString( "PublisherName" );
  }

  public void setPublisherName( String publisherName )
  {
    _bbAttributes.setString( "PublisherName", publisherName );
  }

  public Type getType()
  {
    return (Type) _bbAttributes.getBbEnum( "Type" );
  }

  public void setType( Type type )
  {
    _bbAttributes.setBbEnum( "Type", type );
  }

  /**
   * The kinds of package: a plain cartridge or an e-pack.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = -1470683316917244318L;

    public static final Type CARTRIDGE = new Type( "CARTRIDGE" );
    public static final Type EPACK = new Type( "EPACK" );
    public static final Type DEFAULT = (Type) defineDefault( CARTRIDGE );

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
