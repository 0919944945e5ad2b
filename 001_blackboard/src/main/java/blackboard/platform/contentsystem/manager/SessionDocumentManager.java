package blackboard.platform.contentsystem.manager;

import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.context.Context;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.BbSessionImpl;

import java.io.InputStream;

/**
 * Document store scoped to a session rather than a course; its files live in the session's folder
 * and are removed by purgeFolder.
 */
@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, rationale = "not public until Blackboard has completed further sanity rollout of the change")
public interface SessionDocumentManager
    extends IDocumentManager
{

  /**
   * Get the root folder for the session where the contents may be saved.
   * 
   * @return The session's folder.
   * @throws PersistenceException
   */
  ResourceFolder getFolder()
    throws PersistenceException;

  /**
   * Remove a Resource (either File or Folder) by the complete path
   * 
   * @param path the absolute path of the Resource to remove
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void removeResource(String path)
    throws KeyNotFoundException,
           PersistenceException;
  
  /**
   * Removes all resources from the current folder using the default session
   * 
   * @throws PersistenceException
   */
  public void purgeFolder()
    throws PersistenceException;

  /**
   * Creates a file in the session folder; handling decides the result when a file of that name
   * already exists.
   */
  ResourceFile createFile(String fileName, InputStream is, IDocumentManager.DuplicateFileHandling handling)
    throws KeyNotFoundException,
           PersistenceException;

  /**
   * Copies source into the session store at the given path.
   */
  ResourceFile copyFile(String path, ResourceFile source)
    throws KeyNotFoundException,
           PersistenceException;

  /**
   * Load a File from a ResourceURL (via a Resource)
   * 
   * @param path the path to the file
   * @returns the loaded ResourceFile instance
   * @throws KeyNotFoundException when a parent folder doesn't exist
   * @throws PersistenceException
   */
  ResourceFile loadFile(String path)
    throws KeyNotFoundException,
           PersistenceException;

  /**
   * Returns the folder at the course relative path, creating it when it is absent.
   */
  ResourceFolder findOrCreateFolder(String courseRelativePath)
    throws PersistenceException;

  /**
   * Creates a new folder with a name not already in use and returns it.
   */
  ResourceFolder createUniqueFolder()
    throws PersistenceException;
  
  /**
   * Checks to ensure that the given document (either a File or Folder) is
   * accessible by the given user. 
   * 
   * @param path path to the file or folder
   * @param bbSession the current session
   * @return whether or not the given resource is accessible by the current user
   * @throws PersistenceException
   */
  boolean isAccessibleByLoggedOnUser(String path, BbSession bbSession)
    throws PersistenceException;

  /**
   * Establishes a Blackboard session on the context: the request's session if there is a request,
   * otherwise a new session authenticated for the context user or the guest user.
   * 
   * @param ctx Context which may or may not have a session already attached to it
   * @return the session set on the context
   * @throws PersistenceException
   */
  public static BbSession establishSafeBbSession(Context ctx) throws PersistenceException
  {
    BbSession bbSession;
    ContextImpl bbCtx;
    
    // Cast needed because setSession and setUser exist only on ContextImpl; any other Context
    // implementation fails here with ClassCastException.
    bbCtx = (ContextImpl)ctx;

    // With a request, the request's own session is reused, so the context user stays as it is.
    if(ctx.hasRequestContext())
    {
      // The null second argument is passed to safeGetSession unchanged.
      bbSession = BbSessionManagerServiceFactory.getInstance().safeGetSession(ctx.getRequest(), null);
      bbCtx.setSession(bbSession);
    }
    else
    {
      // No request: create a new session and authorize it through a user on the context
      BbSessionImpl sessionImpl;
      // The session is created and authenticated only on the no-request branch.
      User user;
      
      // Cast needed because authenticateSession takes the implementation class.
      sessionImpl = (BbSessionImpl)BbSessionManagerServiceExFactory.getInstance().createSession();
      // The guest user is the fallback when the context has no user of its own.
      user = null;
      
      // Look for an existing context user -- if it exists, we're going to use it.
      if(ctx.hasUserContext())
        user = ctx.getUser();
      else
      {        
        // Load the guest user
        user = UserDbLoader.Default.getInstance().loadGuestUser();
      }
      
      // Authentication must happen before the session is attached so the context never holds an
      // unauthenticated session.
      BbSessionManagerServiceExFactory.getInstance().authenticateSession(user, sessionImpl);

      // The context user is set to whichever user authenticated the session, keeping the two in
      // agreement.
      bbCtx.setUser(user);
      bbCtx.setSession(sessionImpl);
      // Both branches leave bbSession set to the session now held by the context.
      bbSession = sessionImpl;
    }
    
    return bbSession;
  }
}
