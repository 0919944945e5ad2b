package blackboard.servlet.helper;

import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.servlet.InlineReceiptUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Collects receipt messages from request, session, and bbSession.
 */
public class InlineReceiptHelper
{
  private final HttpServletRequest _request;
  
  /**
   * Public constructor.
   * 
   * @param request current request.
   */
  public InlineReceiptHelper(HttpServletRequest request)
  {
    _request = request;
  }
  
  /**
   * Collects messages from request attributes, session attributes, and bbSession attributes and returns the list of messages.
   * 
   * @return combined messages from request attributes, session attributes, and bbSession
   *         attributes.
   */
  public List<ReceiptMessage> getMessages()
  {
    // Messages come in a fixed order: request attributes first, then the session, then the
    // bbSession. Duplicates across these sources are not removed.
    List<ReceiptMessage> result = new ArrayList<>();
    result.addAll(getMessagesFromRequestAttributes().getMessages());
    result.addAll(getMessagesFromSession().getMessages());
    result.addAll(InlineReceiptUtil.getMessagesFromBbSession().getMessages());
    
    return result;
  }

  /**
   * Collect receipt options from request attribute.
   * 
   * @return receipt options
   */
  private ReceiptOptions getMessagesFromRequestAttributes()
  {
    return InlineReceiptUtil.getMessagesFromRequestAttributes(_request);
  }
  
  /**
   * Collect receipt options from session object.
   * 
   * @return receipt options.
   */
  private ReceiptOptions getMessagesFromSession()
  {
    // Unlike the request lookup, this takes no request argument. The session source is resolved
    // inside InlineReceiptUtil.
    return InlineReceiptUtil.getMessagesFromSession();
  }
}
