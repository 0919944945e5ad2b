package blackboard.platform.context;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;

import javax.servlet.http.HttpServletRequest;

/**
 * A context manager is used to obtain the context for an in process server request.  There should exist a unique context manager for each in process server request, and they exist only for the life of the server request.
 *
 */
@PublicAPI
public interface ContextManager extends CorePlatformService, SingletonService
{

  /**
   * returns true if the context has been set, otherwise returns false. 
   */
  boolean isContextSet();
  /**
   * Returns the context for the current request
   *
   * @return Context The context for the current request
   */  
  Context getContext() throws UnsetContextException;   

  /**
   * Returns the {@link AutoCloseable} object used to mark temporary context dependent processinging:
   * Callers must use it in try-with-resource blocks. After execution of the try block a context refresh will be triggered in the finally block. To avoid nullpointer exceptions a valid context must be available, i.e setContext must have been called successfully before.
   * <strong>Note:</strong> The internal close at a try-catch block is only performed if we already was in an try-catch block. If the TemporaryContextUnsetter
   * instance was opened outside a try block an explicit call to the  close method is necessary to unset the marker.
   * @return An instance of {@link AutoCloseable} that signals the end of the context dependent processing.
   *
   * @throws IllegalStateException Is thrown if no valid context is available
   */
  AutoCloseable prepareTemporaryContext();

  /**
   * Returns the context for the current request.  Several of the calls provide only a subset of the context data.  This 
   * method should be used only to retrieve context data that is guaranteed to have been set, usually from within the bb-core module 
   * where familiarity with its construction is guaranteed; otherwise the generic GetContext() method should be used so that event listeners
   * can enrich the context with other services without having a dependency on them.   
   *
   * @return Context The context for the current request
   */
  Context setContext(HttpServletRequest request);

  /**
   * Sets the context for the current request.  Several of the calls provide only a subset of the context data.  This 
   * method should be used only to retrieve context data that is guaranteed to have been set, usually from within the bb-core module 
   * where familiarity with its construction is guaranteed; otherwise the generic GetContext() method should be used so that event listeners
   * can enrich the context with other services without having a dependency on them.   
   *
   * @return Context The context for the current request
   */
  Context setContext(VirtualHost virtualHost);

  /**
   * Sets the context for the current request.  Several of the calls provide only a subset of the context data.  This 
   * method should be used only to retrieve context data that is guaranteed to have been set, usually from within the bb-core module 
   * where familiarity with its construction is guaranteed; otherwise the generic GetContext() method should be used so that event listeners
   * can enrich the context with other services without having a dependency on them.   
   *
   * @return Context The context for the current request
   */
  Context setContext(VirtualInstallation virtualInstallation);  
  
  /**
   * Returns the context for the current request
   *
   * @return Context The context for the current request
   */
  Context setContext(Id courseId, Id contentId, Id groupId, Id forumId, Id conferenceId);

  /**
   * A call to this method will enable the context to be set next time it is requested
   */
  void releaseContext(); 

  /**
   * Refreshes the context for a request.  Potentially useful in a task or listener to set the context to 
   * match the URL for a request that has just been returned.
   *
   * @param request the current servlet request object
   */
  void refreshContext(HttpServletRequest request);
  
  /**
   * Refreshes the context for a request using the provided id as the session context.  Forces the context to be 
   * enriched with the current session information instead of the session information stored in the context from the 
   * last page load.  Potentially useful in a listener to refresh the session information in the context before 
   * invoking listener action handlers.
   *
   * @param sessionId the context id whose BbSession object is to be refreshed.  
   */
  void refreshContext(Id sessionId);
  
  /**
   * Purges the context from the manager
   */
  void purgeContext();

}
