/*
 * Loads the real content system service by class name at init and forwards each call to it. If
 * loading or its init fails, `_impl` is pointed at this wrapper itself, which then acts as a
 * disabled service. Every method tests `_impl != this`, so the fallback never calls back into
 * itself and recurses. In the fallback, manager getters and getMimeType throw RuntimeException,
 * most boolean queries return false, and lifecycle and transaction calls do nothing. serviceInit
 * must run before any other method: until then `_impl` is null, which passes the check and fails
 * on the forwarded call.
 */
package blackboard.platform.contentsystem.service.wrapper;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.contentsystem.manager.ArtifactDocumentManager;
import blackboard.platform.contentsystem.manager.AvatarDocumentManager;
import blackboard.platform.contentsystem.manager.BookmarkManager;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.manager.NavigationManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.manager.ResourceLinkManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;
import blackboard.util.ExceptionUtil;

public class ContentSystemServiceWrapper implements ContentSystemServiceEx
{
  /**
   * The implementation is found only by this name at runtime, so this class needs no compile-time
   * link to it.
   */
  private static final String CLASS_NAME = "blackboard.cms.platform.contentsystem.service.impl.ContentSystemServiceImpl";

  /**
   * Either the loaded implementation or `this`; `this` is the sentinel the other methods test for.
   */
  private ContentSystemServiceEx _impl;

  @Override
  public void serviceInit(ConfigurationService config)
  {
    try
    {
      // Class.newInstance needs an accessible no-arg constructor; any failure here or in the
      // delegate's serviceInit lands in the catch below.
      _impl = (ContentSystemServiceEx) Class.forName(CLASS_NAME).newInstance();
      _impl.serviceInit(config);
    }
    catch (Throwable exc)
    {
      // Catching Throwable also catches errors, so the ExceptionUtil check runs before the failure
      // is absorbed into the fallback.
      ExceptionUtil.checkForThreadDeath(exc);
      _impl = this; // return non-functional default service if the real
      // service couldn't be found
    }
  }

  @Override
  public void serviceStartup() throws BbServiceException
  {
    // In the fallback there is nothing to start, and calling `_impl.serviceStartup()` would
    // re-enter this method.
    if (_impl != this)
    {
      _impl.serviceStartup();
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    // Returns the delegate's concrete class, or ContentSystemServiceWrapper itself in the
    // fallback, not an interface type.
    return _impl.getClass();
  }

  @Override
  public void serviceShutdown() throws BbServiceException
  {
    if (_impl != this)
    {
      _impl.serviceShutdown();
    }
  }

  @Override
  public MetadataManager getMetadataManager()
  {
    if (_impl != this)
    {
      return _impl.getMetadataManager();
    }

    // Manager getters never return null; without a loaded service, each caller gets this unchecked
    // exception instead.
    throw new RuntimeException("Manager not available");
  }

  @Override
  public DocumentManager getDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getDocumentManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public DocumentManagerEx getDocumentManagerEx()
  {
    if (_impl != this)
    {
      return _impl.getDocumentManagerEx();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public BookmarkManager getBookmarkManager()
  {
    if (_impl != this)
    {
      return _impl.getBookmarkManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public ArtifactDocumentManager getArtifactDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getArtifactDocumentManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public blackboard.platform.contentsystem.manager.SecurityManager getSecurityManager()
  {
    if (_impl != this)
    {
      return _impl.getSecurityManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public SecurityManagerEx getSecurityManagerEx() {
    if (_impl != this)
    {
      return _impl.getSecurityManagerEx();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public SearchManager getSearchManager()
  {
    if (_impl != this)
    {
      return _impl.getSearchManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public NavigationManager getNavigationManager()
  {
    if (_impl != this)
    {
      return _impl.getNavigationManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public PrivateDocumentManager getPrivateDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getPrivateDocumentManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public SessionDocumentManager getSessionDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getSessionDocumentManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public AvatarDocumentManager getAvatarDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getAvatarDocumentManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public PlugInDocumentManager getPlugInDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getPlugInDocumentManager();
    }

    throw new RuntimeException("Manager not available");
  }

  @Override
  public boolean isContentSystemEnabled()
  {
    if (_impl != this)
    {
      return _impl.isContentSystemEnabled();
    }

    // A missing implementation reads as a disabled content system.
    return false;
  }

  @Override
  public boolean isContentCollectionViewEnabled()
  {
    if (_impl != this)
    {
      return _impl.isContentCollectionViewEnabled();
    }

    return false;
  }

  @Override
  public boolean isContentSystemPath(String path)
  {
    if (_impl != this)
    {
      return _impl.isContentSystemPath(path);
    }

    return false;
  }

  @Override
  public void setContentSystemEnabled(boolean isEnabled) throws PersistenceException,
      ValidationException
  {
    if (_impl != this)
    {
      // In the fallback the flag change is dropped silently, with no PersistenceException or
      // ValidationException.
      _impl.setContentSystemEnabled(isEnabled);
    }
  }

  @Override
  public boolean isFileManagerAvailableToUser()
  {
    // Defaults to false, so without a service the file manager is reported unavailable.
    boolean isAvailable = false;
    if (_impl != this)
    {
      isAvailable = _impl.isFileManagerAvailableToUser();
    }

    return isAvailable;
  }

  @Override
  public boolean canSaveArtifactFiles()
  {
    // Unlike the other boolean queries, this one defaults to true, so artifact saving is reported
    // allowed even when no service was loaded.
    boolean canSave = true;
    if (_impl != this)
    {
      canSave = _impl.canSaveArtifactFiles();
    }

    return canSave;
  }

  @Override
  public void commitTransaction() throws PersistenceException
  {
    // Commit and rollback are no-ops in the fallback, so transaction code can run unchanged when
    // no service was loaded.
    if (_impl != this)
    {
      _impl.commitTransaction();
    }
  }

  @Override
  public void rollbackTransaction()
  {
    if (_impl != this)
    {
      _impl.rollbackTransaction();
    }
  }

  @Override
  public void purgeXythosContext()
  {
    // Purging the context does nothing when there is no delegate.
    if (_impl != this)
    {
      _impl.purgeXythosContext();
    }
  }

  @Override
  public BrandingDocumentManager getBrandingDocumentManager()
  {
    if (_impl != this)
    {
      return _impl.getBrandingDocumentManager();
    }
    throw new RuntimeException("Manager not available");
  }

  @Override
  public ResourceLinkManager getResourceLinkManager()
  {
    if (_impl != this)
    {
      return _impl.getResourceLinkManager();
    }
    throw new RuntimeException("Manager not available");
  }

  @Override
  public String getMimeType(String fileName)
  {
    if (_impl != this)
    {
      return _impl.getMimeType(fileName);
    }

    // Its message differs from the manager getters' message, but it is the same unchecked failure
    // with no null return.
    throw new RuntimeException("Service not available");
  }

  @Override
  public boolean isLive()
  {
    if (_impl != this)
    {
      return _impl.isLive();
    }

    // In the fallback, isLive reports false.
    return false;
  }
}
