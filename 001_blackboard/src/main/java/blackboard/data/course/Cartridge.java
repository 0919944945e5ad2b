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

  /**
   * Only these five attributes get defaults. Secret, RequestUrl, SerialNo, InstId and OrgId stay
   * unset until their setters run.
   */
  public Cartridge()
  {
    _bbAttributes.setString( "Identifier", null );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "PublisherName", null );
    // A new package counts as a plain CARTRIDGE until it is typed EPACK.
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
   * @return the encoded shared secret of an ePack, from which the secret signing its PIN checks is
   *         decoded ("0" for a cartridge marked secure)
   */
  public String getSecret()
  {
    // Returned as stored; decoding is left to the caller.
    return _bbAttributes.getString( "Secret" );
  }

  public void setSecret( String secret )
  {
    _bbAttributes.setString( "Secret", secret );
  }

  /**
   * @return the URL of the cartridge server that validates the ePack's PINs
   */
  public String getRequestUrl()
  {
    // Used for ePacks only; a plain cartridge has no PIN server.
    return _bbAttributes.getString( "RequestUrl" );
  }

  public void setRequestUrl( String requestUrl )
  {
    _bbAttributes.setString( "RequestUrl", requestUrl );
  }

  /**
   * @return the serial number the publisher gave this copy of the ePack
   */
  public String getSerialNo()
  {
    return _bbAttributes.getString( "SerialNo" );
  }

  public void setSerialNo( String serialNo )
  {
    _bbAttributes.setString( "SerialNo", serialNo );
  }

  /**
   * @return the institution number the cartridge server knows this installation by
   */
  public long getInstId()
  {
    // Read through getSafeLong, since the constructor does not set this key.
    return _bbAttributes.getSafeLong( "InstId" );
  }

  public void setInstId( long instId )
  {
    _bbAttributes.setLong( "InstId", instId );
  }

  /**
   * @return the publisher's organisation number
   */
  public long getOrgId()
  {
    // Read through getSafeLong, since the constructor does not set this key.
    return _bbAttributes.getSafeLong( "OrgId" );
  }

  public void setOrgId( long orgId )
  {
    _bbAttributes.setLong( "OrgId", orgId );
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
