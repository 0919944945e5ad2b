package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.base.InitializationException;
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
import blackboard.platform.contentsystem.manager.SecurityManager;
import blackboard.platform.contentsystem.manager.SecurityManagerEx;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceEx;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * STAND-IN for the outside content system (the document store that
 * ContentSystemServiceWrapper loads by this class name; it is not part of this code base). It keeps
 * the resources as files in a folder: blackboard.service.contentsystem.param.root of the service
 * configuration, or "bb-content-system" in the temporary folder. It gives the managers and the
 * operations of them that the platform calls (documents, private documents, navigation, resource
 * links, avatars, orphan marks of metadata); the other managers, and other operations of these,
 * fail with UnsupportedOperationException. It keeps no permissions and no versions; it records the
 * user who stored each file or created each folder as its creator.
 */
public class ContentSystemServiceImpl implements ContentSystemServiceEx
{
  /** Service configuration key of the store's folder. */
  public static final String ROOT_PROPERTY = "blackboard.service.contentsystem.param.root";

  private FolderStore _store;
  private DocumentManagerEx _documents;
  private PrivateDocumentManager _privateDocuments;
  private NavigationManager _navigation;
  private ResourceLinkManager _resourceLinks;
  private AvatarDocumentManager _avatars;
  private BrandingDocumentManager _branding;
  private MetadataManager _metadata;
  private volatile boolean _enabled = true;

  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    String root = config.getBbProperty(ROOT_PROPERTY, null);
    File folder = (root == null || root.trim().isEmpty())
                  ? new File(System.getProperty("java.io.tmpdir"), "bb-content-system") : new File(root.trim());
    try
    {
      _store = new FolderStore(folder);
      _metadata = StandInProxy.of(MetadataManager.class, new FolderMetadata(_store));
    }
    catch (IOException e)
    {
      throw new InitializationException("Cannot open the content-system folder " + folder, e);
    }
    _documents = StandInProxy.of(DocumentManagerEx.class, new FolderDocuments(_store, false));
    _privateDocuments = StandInProxy.of(PrivateDocumentManager.class, new FolderDocuments(_store, true));
    _navigation = StandInProxy.of(NavigationManager.class, new FolderNavigation(_store));
    _resourceLinks = StandInProxy.of(ResourceLinkManager.class, new FolderResourceLinks(_store));
    _avatars = new FolderAvatars(_store);
    _branding = StandInProxy.of(BrandingDocumentManager.class, new FolderBranding(_store));
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return ContentSystemServiceEx.class;
  }

  private static UnsupportedOperationException absent(String manager)
  {
    return new UnsupportedOperationException("The content-system stand-in has no " + manager);
  }

  @Override
  public DocumentManager getDocumentManager()
  {
    return _documents;
  }

  @Override
  public DocumentManagerEx getDocumentManagerEx()
  {
    return _documents;
  }

  @Override
  public PrivateDocumentManager getPrivateDocumentManager()
  {
    return _privateDocuments;
  }

  @Override
  public NavigationManager getNavigationManager()
  {
    return _navigation;
  }

  @Override
  public ResourceLinkManager getResourceLinkManager()
  {
    return _resourceLinks;
  }

  @Override
  public SecurityManager getSecurityManager()
  {
    throw absent("SecurityManager");
  }

  @Override
  public SecurityManagerEx getSecurityManagerEx()
  {
    throw absent("SecurityManagerEx");
  }

  @Override
  public SessionDocumentManager getSessionDocumentManager()
  {
    throw absent("SessionDocumentManager");
  }

  @Override
  public SearchManager getSearchManager()
  {
    throw absent("SearchManager");
  }

  @Override
  public PlugInDocumentManager getPlugInDocumentManager()
  {
    throw absent("PlugInDocumentManager");
  }

  @Override
  public BookmarkManager getBookmarkManager()
  {
    throw absent("BookmarkManager");
  }

  @Override
  public ArtifactDocumentManager getArtifactDocumentManager()
  {
    throw absent("ArtifactDocumentManager");
  }

  @Override
  public MetadataManager getMetadataManager()
  {
    return _metadata;
  }

  @Override
  public BrandingDocumentManager getBrandingDocumentManager()
  {
    return _branding;
  }

  @Override
  public AvatarDocumentManager getAvatarDocumentManager()
  {
    return _avatars;
  }

  @Override
  public boolean isContentSystemEnabled()
  {
    return _enabled;
  }

  @Override
  public void setContentSystemEnabled(boolean isEnabled)
  {
    _enabled = isEnabled;
  }

  /** The folder store is always reachable once opened. */
  @Override
  public boolean isLive()
  {
    return _store != null;
  }

  /** The stand-in has no content collection pages. */
  @Override
  public boolean isContentCollectionViewEnabled()
  {
    return false;
  }

  @Override
  public boolean isFileManagerAvailableToUser()
  {
    return _enabled;
  }

  /** Artifacts (ArtifactDocumentManager) are not part of the stand-in. */
  @Override
  public boolean canSaveArtifactFiles()
  {
    return false;
  }

  /** Files are written at once; there is no transaction to commit. */
  @Override
  public void commitTransaction()
  {
    // nothing pending: every write of the folder store is final when it returns
  }

  /** Files are written at once; there is no transaction to roll back. */
  @Override
  public void rollbackTransaction()
  {
    // nothing pending: every write of the folder store is final when it returns
  }

  /** The stand-in holds no per-thread context. */
  @Override
  public void purgeXythosContext()
  {
    // no per-thread state is kept
  }

  /**
   * @return true for paths under a top folder of the store (/courses, /institution, /users, /orgs,
   *         /internal) and for web paths under /bbcswebdav
   */
  @Override
  public boolean isContentSystemPath(String path)
  {
    if (path == null)
    {
      return false;
    }
    String p = path.startsWith("/bbcswebdav") ? path.substring("/bbcswebdav".length()) : path;
    return p.matches("/(courses|institution|users|orgs|internal)(/.*)?");
  }

  @Override
  public String getMimeType(String fileName)
  {
    String type = URLConnection.guessContentTypeFromName(fileName);
    return type == null ? "application/octet-stream" : type;
  }
}
