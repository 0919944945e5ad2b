package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A host name (domain) that an LTI domain configuration applies to; each configuration has one
 * primary host and may have secondary ones.
 */
@Table( "blti_domain_host" )
public class BasicLTIDomainHost extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BasicLTIDomainHost.class );

  @Column( value = "blti_domain_config_pk1", def = "domainConfigId" )
  @RefersTo( BasicLTIDomainConfig.class )
  private Id _basicLTIDomainConfigId;

  @Column( value = "domain_name", def = "domainName" )
  private String _domain;

  /**
   * False until set; each configuration is meant to have exactly one host marked primary.
   */
  @Column( "primary_ind" )
  private boolean _primary;

  public Id getBasicLTIDomainConfigId()
  {
    return _basicLTIDomainConfigId;
  }

  public void setBasicLTIDomainConfigId( Id basicLTIDomainConfigId )
  {
    _basicLTIDomainConfigId = basicLTIDomainConfigId;
  }

  public String getDomain()
  {
    return _domain;
  }

  /**
   * Sets the host name, trimmed and lower-cased as hosts are compared.
   */
  public void setDomain( String domain )
  {
    // Normalising on set stores " Example.COM " as "example.com". Any value compared against it
    // must be trimmed and lower-cased the same way.
    _domain = domain == null ? null : domain.trim().toLowerCase();
  }

  public boolean isPrimary()
  {
    return _primary;
  }

  public void setPrimary( boolean primary )
  {
    _primary = primary;
  }
}
