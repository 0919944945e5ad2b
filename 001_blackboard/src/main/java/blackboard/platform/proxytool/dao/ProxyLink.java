package blackboard.platform.proxytool.dao;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.plugin.ContentHandler;

/**
 * A link that a proxy tool registers: the type of link (a navigation item, a content handler
 * action, an event such as "course-copied"), the tool URL it calls and how.
 */
public class ProxyLink extends AbstractIdentifiable
{
  /**
   * Type of link ids; ProxyToolManagerImpl reads pk1 with it.
   */
  public static final DataType DATA_TYPE = new DataType(ProxyLink.class);

  /**
   * HTTP method used to call the link.
   */
  public enum SubmitMethodType
  {
    GET, POST
  }

  private Id _proxyToolId;
  private String _linkType;
  private String _url;
  /**
   * Defaults to POST; loadLinkByType keeps the default when the submit_method column is null.
   */
  private SubmitMethodType _submitMethod = SubmitMethodType.POST;
  private String _targetLocation;
  private String _returnType;
  /**
   * Null for links of no content handler; loadLinkByType matches those with "is null".
   */
  private Id _contentHandlerId;
  /**
   * Content handler whose id is put in once the handler is stored; not persisted.
   */
  private transient ContentHandler _pendingContentHandler;

  public Id getProxyToolId()
  {
    return _proxyToolId;
  }

  public void setProxyToolId(Id proxyToolId)
  {
    _proxyToolId = proxyToolId;
  }

  public String getLinkType()
  {
    return _linkType;
  }

  public void setLinkType(String linkType)
  {
    _linkType = linkType;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public SubmitMethodType getSubmitMethod()
  {
    return _submitMethod;
  }

  public void setSubmitMethod(SubmitMethodType submitMethod)
  {
    _submitMethod = submitMethod;
  }

  /**
   * @return the window the link opens in, e.g. "_blank"
   */
  public String getTargetLocation()
  {
    return _targetLocation;
  }

  public void setTargetLocation(String targetLocation)
  {
    _targetLocation = targetLocation;
  }

  /**
   * @return where the tool returns the user to when done
   */
  public String getReturnType()
  {
    return _returnType;
  }

  public void setReturnType(String returnType)
  {
    _returnType = returnType;
  }

  public Id getContentHandlerId()
  {
    return _contentHandlerId;
  }

  public void setContentHandlerId(Id contentHandlerId)
  {
    _contentHandlerId = contentHandlerId;
  }

  public ContentHandler getPendingContentHandler()
  {
    return _pendingContentHandler;
  }

  public void setPendingContentHandler(ContentHandler contentHandler)
  {
    // Being transient, this is dropped when the link is serialized.
    _pendingContentHandler = contentHandler;
  }
}
