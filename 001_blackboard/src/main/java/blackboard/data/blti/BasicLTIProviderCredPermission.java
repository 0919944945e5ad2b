/*
 * Maps rows of blti_provider_cred_perm. Each row holds one permission string for the provider
 * credential it refers to, so a credential with several permissions has several rows.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One callback permission granted to an LTI provider credential.
 */
@Table( "blti_provider_cred_perm" )
public class BasicLTIProviderCredPermission extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BasicLTIProviderCredPermission.class );

  /**
   * Refers to a BasicLTIProviderCredential row through the blti_provider_cred_pk1 column.
   */
  @Column( value = "blti_provider_cred_pk1", def = "providerCredId" )
  @RefersTo( BasicLTIProviderCredential.class )
  private Id _providerCredId;

  @Column( "permission" )
  private String _permission;

  public Id getProviderCredId()
  {
    return _providerCredId;
  }

  /**
   * Although the method is named setProviderCredIdId, it writes the same field that
   * getProviderCredId reads; callers must use this name.
   */
  public void setProviderCredIdId( Id providerCredId )
  {
    _providerCredId = providerCredId;
  }

  public String getPermission()
  {
    return _permission;
  }

  public void setPermission( String permission )
  {
    _permission = permission;
  }
}
