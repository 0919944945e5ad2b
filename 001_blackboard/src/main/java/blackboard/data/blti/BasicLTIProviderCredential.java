/*
 * Maps rows of blti_provider_cred: a key, a secret and a domain. Unlike the other credential
 * classes here, it holds no Id reference, and BasicLTIProviderCredPermission rows refer to it
 * instead.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The key and secret an LTI tool provider at a host uses to call back into the platform.
 */
@Table( "blti_provider_cred" )
public class BasicLTIProviderCredential extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BasicLTIProviderCredential.class );

  @Column( value = "cred_key", def = "key" )
  private String _key;

  @Column( value = "cred_secret", def = "secret" )
  private String _secret;

  /**
   * The domain is stored exactly as given, without the trimming and lower-casing that
   * BasicLTIDomainHost.setDomain applies.
   */
  @Column( value = "domain", def = "domain" )
  private String _domain;

  public String getKey()
  {
    return _key;
  }

  public void setKey( String key )
  {
    _key = key;
  }

  public String getSecret()
  {
    return _secret;
  }

  public void setSecret( String secret )
  {
    _secret = secret;
  }

  public String getDomain()
  {
    return _domain;
  }

  public void setDomain( String domain )
  {
    _domain = domain;
  }
}
