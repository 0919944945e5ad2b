package blackboard.data.blti;

import blackboard.data.content.Content;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A content item that launches an LTI tool. When loaded heavy it carries the domain
 * configuration of its URL, its own credentials and its parent item.
 */
public class BasicLTIContent extends Content
{
  private static final long serialVersionUID = -4417436924040727181L;

  /**
   * These fields are transient, so they are dropped on serialization and read null after
   * deserialization until loaded again.
   */
  private transient BasicLTIDomainConfig _domainConfig;
  private transient BasicLTILinkCredential _linkCredentials;
  private transient Content _parentContent;

  public BasicLTIContent()
  {
    super();
    // Fixing the handler here makes a plain new object an LTI item at once; a later
    // setContentHandler call can still change it.
    setContentHandler( ContentHandlerInfo.BasicLTI.getHandle() );
  }

  /**
   * Returns the domain configuration of the link's URL, or null when none applies or it was not
   * loaded.
   */
  public BasicLTIDomainConfig getDomainConfig()
  {
    return _domainConfig;
  }

  public void setDomainConfig( BasicLTIDomainConfig domainConfig )
  {
    _domainConfig = domainConfig;
  }

  /**
   * Returns the key and secret set on the link itself, or null.
   */
  public BasicLTILinkCredential getLinkCredentials()
  {
    return _linkCredentials;
  }

  public void setLinkCredentials( BasicLTILinkCredential linkCredentials )
  {
    _linkCredentials = linkCredentials;
  }

  public Content getParentContent()
  {
    return _parentContent;
  }

  public void setParentContent( Content parentContent )
  {
    _parentContent = parentContent;
  }
}
