/*
 * Maps rows of blti_link_cred through @Table and @Column. Each row ties one content item, by its
 * Id, to a key and a secret.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The key and secret set on one LTI link (content item) itself, used instead of those of its
 * domain configuration.
 */
@Table( "blti_link_cred" )
public class BasicLTILinkCredential extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( BasicLTILinkCredential.class );

  @Column( value = "course_contents_pk1", def = "contentId" )
  @RefersTo( Content.class )
  private Id _contentId;

  @Column( value = "cred_key", def = "key" )
  private String _key;

  /**
   * Key and secret sit in the columns cred_key and cred_secret, the same column names that
   * BasicLTIProviderCredential uses in its own table.
   */
  @Column( value = "cred_secret", def = "secret" )
  private String _secret;

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId( Id contentId )
  {
    _contentId = contentId;
  }

  public String getKey()
  {
    return _key;
  }

  /**
   * Key and secret setters store their values unchanged, unlike BasicLTIDomainHost.setDomain,
   * which trims and lower-cases its value.
   */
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
}
