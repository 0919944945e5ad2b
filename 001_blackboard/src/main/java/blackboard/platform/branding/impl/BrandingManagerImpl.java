package blackboard.platform.branding.impl;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SimpleObjectCache;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.BrandAssociationDbLoader;
import blackboard.portal.persist.BrandAssociationDbPersister;
import blackboard.portal.persist.PortalBrandingDbLoader;
import blackboard.portal.persist.PortalBrandingDbPersister;
import blackboard.portal.persist.impl.PortalBrandingDAO;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Branding service that maps stored PortalBranding rows and their BrandAssociation rows to
 * Branding models, and keeps local disk copies of branded theme, color palette and branding files
 * in step with the shared content store.
 */
public class BrandingManagerImpl
  implements BrandingManager
{
  // Path part identifying generated color palette files.
  private static final String COLORPALETTE_GENERATED_IDENTIFIER = "/generated/colorpalette.generated.";

  /*
   * Cache of resources which were reported as missing.
   * - Avoid querying the xythos for document that do not exist.
   * - Note that the entry for this cache is the uri of the resource.
   */
  private final SimpleObjectCache<String, Boolean> _missingResourcesCache = new SimpleObjectCache<String, Boolean>(
          getClass().getCanonicalName() + ".missingResourcesCache", s -> String.valueOf(s));

  /**
   * One lock object per canonical local directory path, so threads replicating the same directory
   * wait on each other. Entries are added and never removed.
   */
  private final ConcurrentMap<String, Object> _synchronizationObjects = new ConcurrentHashMap<>();

  /**
   * Get all brandings.
   */
  @Override
  public List<Branding> getAllBrandings()
          throws BrandingException
  {
    List<Branding> brands = new ArrayList<Branding>();
    try
    {
      PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
      BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
      List<PortalBranding> portalBrandings = pbl.loadAll();
      for (PortalBranding brandingDo : portalBrandings)
      {
        try
        {
          BrandAssociation brandAssociation = bal.loadByVirtualHost(brandingDo.getId());
          brands.add(convertBranding(brandingDo, brandAssociation));
        }
        catch (PersistenceException pe)
        {
          // A branding whose association cannot be loaded is logged and left out, so the other
          // brandings are still returned.
          LogServiceFactory.getInstance().logError("Failed to load branding for " + brandingDo.getId().getExternalString());
        }
      }
      return brands;
    }
    catch (PersistenceException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.all"), e);
    }
  }

  @Override
  public String getFirstAvailableBrandedHostName(String userId) throws BrandingException
  {
    // This value is the fallback when there is no user id, no association matches, or loading
    // fails.
    String hostName = UrlUtil.getHostName(null);

    if (userId != null)
    {
      try
      {
        Id id = Id.generateId(User.DATA_TYPE, userId);
        UserDbLoader userLoader = UserDbLoader.Default.getInstance();
        User user = userLoader.loadById(id);
        Id userPortalRole = user.getPortalRoleId();

        BrandAssociationDbLoader brandAssociationDbLoader = BrandAssociationDbLoader.Default.getInstance();

        for (BrandAssociation currentBrandDef : brandAssociationDbLoader.loadAll())
        {
          // Associations without a role never match here, even though they apply to all users.
          if (null != currentBrandDef.getPortalRoleId() &&
              currentBrandDef.getPortalRoleId().equals(userPortalRole))
          {
            // Use the first association for the user's role that has an actual host name (not DEFAULT).
            if (!"DEFAULT".equals(currentBrandDef.getHostName()))
            {
              hostName = currentBrandDef.getHostName();
              break;
            }
          }
        }
      }
      catch (PersistenceException e)
      {
        NautilusToolbox.getLog().logError("Failed to retrieve User from database", e);
      }
    }

    return hostName;
  }

  /**
   * Get branding by theme ID.
   * @param themeId the ID of the theme
   */
  @Override
  public List<Branding> getBrandingsByThemeId(Id themeId)
          throws BrandingException
  {
    List<Branding> brands = new ArrayList<Branding>();
    try
    {
      PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
      BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
      List<PortalBranding> portalBrandings = pbl.loadByThemeId(themeId);
      for (PortalBranding brandingDo : portalBrandings)
      {
        BrandAssociation brandAccociation = bal.loadByVirtualHost(brandingDo.getId());
        brands.add(convertBranding(brandingDo, brandAccociation));
      }

      return brands;
    }
    catch (PersistenceException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.bythemeid"), e);
    }
  }

  /**
   * Get branding by branding ID
   * @param brandingId the ID of the branding
   */
  @Override
  public Branding getBrandingById(Id brandingId)
          throws BrandingException
  {
    try
    {
      PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
      BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
      PortalBranding brandingDo = pbl.loadById(brandingId);
      BrandAssociation brandAssociation = bal.loadByVirtualHost(brandingDo.getId());
      return convertBranding(brandingDo, brandAssociation);
    }
    catch (PersistenceException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.bybrandingid"), e);
    }
  }

  private Branding convertBranding(PortalBranding brandingDo, BrandAssociation brandAssociation)
          throws PersistenceException
  {
    Id roleId = brandAssociation.getPortalRoleId();
    String roleName = null;
    if (null != roleId)
    {
      PortalRoleDbLoader prl = PortalRoleDbLoader.Default.getInstance();
      PortalRole portalRole = prl.loadById(roleId);
      roleName = portalRole.getRoleName();
    }
    Branding branding = new Branding();
    branding.setId(brandingDo.getId());
    branding.setName(brandingDo.getName());
    branding.setAvailableInd(brandAssociation.getIsAvailable());
    branding.setDefault(brandingDo.isDefault());
    branding.setHostName(brandAssociation.getHostName());
    branding.setRoleId(roleId);
    branding.setRoleName(roleName);
    branding.setThemeId(brandingDo.getThemeId());
    branding.setColorPaletteId(brandingDo.getColorPaletteId());
    branding.setCourseNameUsage(brandingDo.getCourseNameUsage());
    branding.setLastUpdated(getSafeDateModified(brandingDo.getModifiedDate()));
    branding.setBrandAssociationId(brandAssociation.getId());
    return branding;
  }

  /**
   * Change the date modified to a default date (epoch) if the date modified given is null.
   * @param dateModified the date modified to check for being null
   * @return the given date, or the epoch date if the given one is null
   */
  private Calendar getSafeDateModified(Calendar dateModified)
  {
    if (null == dateModified)
    {
      dateModified = Calendar.getInstance();
      // Epoch zero stands in for a missing date, so callers always receive a non-null Calendar.
      dateModified.setTime(new Date(0));
    }
    return dateModified;
  }

  private PortalBranding convertToPortalBranding(Branding branding)
          throws PersistenceException
  {
    PortalBranding pb = null;
    // An existing branding is loaded so that fields not copied here keep their stored values. The
    // default flag is only taken from the model when creating a new branding.
    if ((branding.getId() != null) && (branding.getId().isSet()))
    {
      pb = PortalBrandingDbLoader.Default.getInstance().loadById(branding.getId());
    }
    else
    {
      pb = new PortalBranding();
      pb.setIsDefault(branding.isDefault());
    }
    pb.setThemeId(branding.getThemeId());
    pb.setColorPaletteId(branding.getColorPaletteId());
    pb.setName(branding.getName());
    pb.setCourseNameUsage(branding.getCourseNameUsage());
    return pb;
  }

  /**
   * Convert a Branding model to a BrandAssociation data object.
   * If an associaion for the given branding already exists, load that association, else create a new one.
   */

  private BrandAssociation convertToBrandAssociation(Branding branding)
          throws PersistenceException
  {
    BrandAssociation ba = null;
    // With no association id, a new association row is created rather than looking one up by host
    // or role.
    if ((branding.getBrandAssociationId() != null) && (branding.getBrandAssociationId().isSet()))
    {
      ba = BrandAssociationDbLoader.Default.getInstance().loadById(branding.getBrandAssociationId());
    }
    else
    {
      ba = new BrandAssociation();
    }
    ba.setHostName(branding.getHostName());
    ba.setIsAvailable(branding.isAvailableInd());
    ba.setPortalRoleId(branding.getRoleId());
    ba.setPortalBrandingId(branding.getId());
    return ba;
  }

  @Override
  public void createBranding(Branding branding)
          throws BrandingException
  {
    persist(branding);
  }

  // Save a Branding model. Once saved, the PortalBranding Id and the BrandAssociation Id
  // held within the branding will be set.
  private void persist(Branding branding)
          throws BrandingException
  {
    try
    {
      BrandAssociation ba = convertToBrandAssociation(branding);
      PortalBranding pb = convertToPortalBranding(branding);
      PortalBrandingDbPersister.Default.getInstance().persist(pb);
      // The association must point at the branding id, which only exists after the branding has
      // been persisted. This is why the branding is saved first.
      ba.setPortalBrandingId(pb.getId());
      BrandAssociationDbPersister.Default.getInstance().persist(ba);
      // Save the newly-created Ids within the branding
      branding.setId(pb.getId());
      branding.setBrandAssociationId(ba.getId());
    }
    catch (Exception e)
    {
      // Any failure, including runtime errors, is wrapped. A failure after the branding is saved
      // leaves the branding row in place.
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.persist"), e);
    }
  }

  @Override
  public void updateBranding(Branding branding)
          throws BrandingException
  {
    persist(branding);
  }

  @Override
  public Branding getDefaultBranding()
          throws BrandingException
  {
    try
    {
      PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
      BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
      PortalBranding brandingDo = pbl.loadDefault();
      BrandAssociation brandAssociation = bal.loadByVirtualHost(brandingDo.getId());
      return convertBranding(brandingDo, brandAssociation);
    }
    catch (PersistenceException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.default"), e);
    }
  }

  @Override
  public void deleteBrandingById(Id brandingId)
          throws BrandingException
  {
    try
    {
      // Remove CustomLoginPage association if exists
      try
      {
        // The custom login page link is cleared before the branding row is deleted. If clearing
        // fails, it is only logged and the delete still proceeds.
        CustomLoginPageManager.Factory.getInstance().setBrandCustomLoginPage(brandingId, null);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError(
                String.format("Could not delete custom login page associated with brand: %s", brandingId.toExternalString()));
      }
      PortalBrandingDbPersister.Default.getInstance().deleteById(brandingId);
      // The association cache is refreshed because deleting the branding also changes association
      // data that may be cached.
      BrandAssociationDbLoader.Default.getInstance().refreshCache();
    }
    catch (PersistenceException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.delete.byid"), e);
    }
  }

  /**
   * Get branding by host name and ID of user
   * @param hostName the host name referred to validate the branding
   * @param userId the ID of the user used to along with hostName to get the branding
   * @return Branding the branding identified by host name and user ID
   * Get the most specific branding  based on a hostName  and the user's Role. It
   * uses the same algorithm as getBrandingByHostNameAndRole, looking through the
   * various available options, starting with the host name AND the role, working
   * down to the default no matter what host name.
   */
  @Override
  public Branding getBrandingByHostNameAndUser(String hostName, Id userId) throws BrandingException
  {
    PortalRole userRole = null;
    try
    {
      if (userId != null && userId.isSet())
      {
        // If no user id is given, the role stays null and only the host name lookups can match.
        userRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(userId);
      }
      return getBrandingByHostNameAndRole(hostName, userRole);
    }
    catch (Exception exc)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("Can't get branding by host name and user"), exc);
    }
  }

  /**
   * Get branding by virtual host name and user role
   * @param hostName the host name referred to validate the branding
   * @param userRole the user role
   * @return Branding the matching branding, or the default branding if none matches
   * @throws BrandingException if the branding cannot be loaded
   */
  @Override
  public Branding getBrandingByHostNameAndRole(String hostName, PortalRole userRole) throws BrandingException
  {
    try
    {
      BrandAssociation brandAssociation = getBrandAssociationByHostNameAndRole(hostName, userRole);
      if (null != brandAssociation)
      {
        PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
        PortalBranding portalBranding = pbl.loadById(brandAssociation.getPortalBrandingId());
        return convertBranding(portalBranding, brandAssociation);
      }
      else
      {
        // When no association matches, the system default branding is used, so this method does
        // not return null on a miss.
        return getDefaultBranding();
      }
    }
    catch (PersistenceException e)
    {
      throw new BrandingException(BrandingUtil.getLocalizedMessage("Can't get branding by host name and role"), e);
    }
  }

  /**
   * Get BrandAssociation by its host name and role.
   * Get the most specific association based on a hostName and the user's Role. It
   * looks through the various available options, starting with the host name AND
   * the role, then the host name only, and finally the DEFAULT host name with the role.
   * @return the matching BrandAssociation, or null if none matches
   */
  private BrandAssociation getBrandAssociationByHostNameAndRole(String hostName, PortalRole userRole)
          throws PersistenceException
  {
    BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
    BrandAssociation result = null;
    // The lookup goes from most to least specific: host and role, then host with no role, then the
    // DEFAULT host with the role. Each step runs only if the previous one found nothing.
    if ((null != hostName) && (null != userRole) && (null != userRole.getId()))
    {
      try
      {
        // First try loading by the host name and role ID.
        result = bal.loadByHostAndRoleId(hostName, userRole.getId());
      }
      catch (KeyNotFoundException e)
      {
        // ignore
      }
    }
    if ((null == result) && (null != hostName))
    {
      // Then try loading by the host name only (for a role ID of "All Users").
      List<BrandAssociation> brandAssociations = bal.loadByHostNameWithNullRole(hostName);
      if (!brandAssociations.isEmpty())
      {
        // If several association rows exist for the host with no role, the first one returned
        // wins.
        result = brandAssociations.get(0);
      }
    }
    if ((null == result) && (null != userRole) && (null != userRole.getId()))
    {
      // Next try loading by role ID for the DEFAULT host name.
      try
      {
        result = bal.loadByHostAndRoleId("DEFAULT", userRole.getId());
      }
      catch (KeyNotFoundException e)
      {
        // ignore
      }
    }
    // The generic default branding is not returned here; null means no association matched.
    return result;
  }

  @Override
  public String getBrandRootDirectory(String uri)
  {
    // The theme check runs before the palette check. Everything else is treated as a plain
    // branding with an empty type.
    if (uriContainsTheme(uri))
    {
      return replicateDirectory(uri, "themes");
    }
    else if (uriContainsPalette(uri))
    {
      return replicateDirectory(uri, "colorpalettes");
    }
    else
    {
      return replicateDirectory(uri, "");
    }
  }

  @Override
  public boolean createALocalCopyIfNeeded(String uri, String customType)
  {
    try
    {
      String extRef = getCustomName(uri, customType);

      BrandingFileManager brandFileMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance()
              .getFileManager(Branding.DATA_TYPE);

      File localDir = brandFileMgr.getLocalFile(customType, extRef);

      // All access to file system should be privileged. These operations should not be performed in the context of web user.
      return AccessController.doPrivileged((PrivilegedExceptionAction<Boolean>)() -> {
        // Checked once without the lock to keep the common no-work path cheap, then checked again
        // under the lock below.
        if (needReplication(uri, customType, extRef))
        {
          // Need to synchronize on the local directory, so that when multiple threads enter this method,
          //  only one should copy the file to the local resources while others wait.
          //  (If not synchronized, then the various threads could be reading files while another is writing - with undesirable results.)
          synchronized (getSynchronizationObject(localDir))
          {
            // Need to recheck - if we got here, the theme may have already been replicated
            if (needReplication(uri, customType, extRef))
            {
              LogServiceFactory.getInstance().logWarning(
                      "BrandingManagerImpl: need replication for directory " + localDir.getAbsolutePath());
              createALocalCopy(localDir, customType, extRef);
              LogServiceFactory.getInstance().logWarning(
                      "BrandingManagerImpl: replication complete for directory " + localDir.getAbsolutePath());

              return true;
            }
            else
            {
              // Already replicated; no work done
              return false;
            }
          }
        }
        else
        {
          // No work was done
          return false;
        }
      });
    }
    catch (Throwable t)
    {
      // Thread death is passed to checkForThreadDeath. Any other failure, including one from
      // replication, is logged and reported as false.
      ExceptionUtil.checkForThreadDeath(t);

      String msg = "BrandingManagerImpl: error replicating or checking replication status of files for uri: " + uri;
      LogServiceFactory.getInstance().logError(msg, ExceptionUtil.getRootCause(t));
    }

    return false;
  }

  /**
   * Replicate the resources for the given uri to the local disk if needed, and return the name of the
   * branding root folder.
   */
  private String replicateDirectory(String uri, String customType)
  {
    createALocalCopyIfNeeded(uri, customType);

    // The root folder name is the same whether or not replication ran or succeeded.
    return "branding";
  }

  /**
   * Check if specified uri contains themes
   */
  private boolean uriContainsTheme(String uri)
  {
    return uri != null && uri.toLowerCase().contains("branding/themes");
  }

  /**
   * Check if specified uri contains color palettes
   */
  private boolean uriContainsPalette(String uri)
  {
    return uri != null && uri.toLowerCase().contains("branding/colorpalettes");
  }

  /**
   * Get the object to be used to synchronize the replication of a given object.
   * @param dir Directory to replicate
   * @return Object to lock on when replicating dir
   * @throws IOException if we cannot determine the canonical path of the given file.
   */
  @VisibleForTesting
  Object getSynchronizationObject(File dir)
          throws IOException
  {
    // The canonical path is the key, so different spellings of the same directory share one lock.
    // Resolving the canonical path can throw IOException.
    return _synchronizationObjects.computeIfAbsent("file:" + dir.getCanonicalPath(), k -> new Object());
  }

  /**
   * Retrieves the needed information and check the existence and last modification date of document resources
   * to determine if the needed branded resources are already in the local server to support the UI.
   */
  @VisibleForTesting
  boolean needReplication(String uri, String customType, String extRef)
          throws IOException
  {
    // If no external reference, then it is a default entity, no need to replicate
    if (StringUtil.isEmpty(extRef))
    {
      // An empty external reference returns false before any services or files are touched.
      return false;
    }

    // Replication requires both the content system and the file system services to be initialized
    if (!(BbServiceManager.isServiceInitialized(ContentSystemService.class.getName())
            && BbServiceManager.isServiceInitialized(FileSystemService.class.getName())))
    {
      return false;
    }

    BrandingFileManager brandFileMgr =
            (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);

    // Get the local directory for the resources, and the local file corresponding to the requested uri.
    // If the local file doesn't exist and it is the directory itself, then replicate;
    //  otherwise ask xythos if the resource exists and replicate if it does.
    // If the local file exists, replicate when the shared copy is newer than the local directory.
    File localDir = brandFileMgr.getLocalFile(customType, extRef);
    File requestedFile = brandFileMgr.getLocalFile(uri);

    if (!requestedFile.exists())
    {
      // Paths are compared in canonical form, so a uri that names the replication directory itself
      // matches even if it is spelled differently.
      if (localDir.getCanonicalPath().equals(requestedFile.getCanonicalPath()))
      {
        // resource is themes or palettes directory
        return true;
      }
      else
      {
        // resource is a branded file
        return isResourceAvailableInXythos(getResourcePath(uri, customType));
      }
    }
    else
    {
      long sharedLastModified = getLatestDate(customType, extRef);
      long dirLastModified = localDir.lastModified();
      // A value of 0 means the date is unknown: the object is missing, has no date, or the
      // directory has no time. In that case no replication is triggered.
      if (sharedLastModified > 0 && dirLastModified > 0)
      {
        // The directory time is in milliseconds and the shared date is in epoch seconds, so the
        // directory time is truncated to seconds first. For example, a directory time of
        // 1,700,000,000,500 ms becomes 1,700,000,000 s; a shared date of 1,700,000,001 is later,
        // so the directory is replicated again.
        return Instant.ofEpochMilli(dirLastModified).getEpochSecond() < sharedLastModified;
      }
    }
    return false;
  }

  /**
   * Create the proper resource path for communication with xythos. Most paths are not changed, except for those
   * referencing the name of generated color palette files
   */
  @VisibleForTesting
  String getResourcePath(String uri, String customType)
  {
    if (StringUtil.notEmpty(uri) && "colorpalettes".equals(customType) && uri.contains(COLORPALETTE_GENERATED_IDENTIFIER))
    {
      // Remove the names' generated string. Note that there is something after the generated string,
      // so need to add a slash after removing the identifier.
      return uri.replace(COLORPALETTE_GENERATED_IDENTIFIER, "/");
    }
    else
    {
      return uri;
    }
  }

  /**
   * Get-or-load the cached indicator for a file (uri) being present in the xythos resources.
   * Only missing resources are cached.
   * @param uri of the resource (which exists in xythos)
   * @return indicator if the resource (uri) exists in Xythos.
   */
  @VisibleForTesting
  boolean isResourceAvailableInXythos(String uri)
  {
    // Only misses are cached. A resource that exists is queried again on every call. A lookup that
    // fails with PersistenceException returns false without being cached, so it is retried on the
    // next call.
    Boolean result = _missingResourcesCache.get(uri);
    if (result == null)
    {
      try
      {
        result = ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager()
                .uriExistsAsResource(uri);
        if (!result)
        {
          String msg = String.format("%s: the file corresponding to this uri is missing. " +
                  "This is usually a result of an incorrect customization of a brand, theme, or color-palette. " +
                  "Please correct immediately to avoid performance problems.",
                  uri);
          // The message is logged at most once per hour, because pages may request a missing file
          // repeatedly.
          ExceptionUtil.logRecurringException(msg, null, LogService.Verbosity.FATAL, TimeUnit.HOURS.toSeconds(1));
          // Remember the missing resource to avoid repeated lookups.
          _missingResourcesCache.put(uri, result);
        }
      }
      catch (PersistenceException e)
      {
        // We cannot determine if the resource exists; safest solution is not to access the resource
        result = false;
        LogServiceFactory.getInstance().logError(
                "Error checking for resource existence: " + uri,
                ExceptionUtil.getRootCause(e));
      }
    }
    return result;
  }

  /**
   * Clear the missing resources cache used to storing indicators of missing resources.
   */
  @VisibleForTesting
  void flushMissingResourcesCache()
  {
    _missingResourcesCache.flushAll();
  }

  /**
   * Create a local copy of of parent directory containing resources of a
   * given object (theme, colour palettes)
   */
  private void createALocalCopy(File localDir, String customType, String extRef)
          throws PersistenceException, IOException
  {
    // Recreate the local directory, copy the resources into it, then touch the directory so its
    //  modification date can be used to tell if a replication should take place.

    if (localDir.exists())
    {
      // The old copy is deleted first, so files removed from the shared store do not stay on disk.
      FileUtil.delete(localDir);
    }
    FileUtilEx.mkdirs(localDir);

    ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager()
            .copyToLocalResources(customType, extRef, localDir, false);
    // The directory is touched after the copy, so its modification time is later than the shared
    // date and the next needReplication check returns false.
    FileUtils.touch(localDir);
  }

  /**
   * Get the date when an object was last updated
   * @return latest updated date in epoch seconds, or 0 if unknown
   */
  private long getLatestDate(String customType, String extRef)
  {
    Calendar lastUpdated = null;
    try
    {
      if ("themes".equals(customType))
      {
        Theme theme = ThemeDAO.DEFAULT.getInstance().getThemeByExtRef(extRef);
        lastUpdated = theme.getDateModified();
      }
      else if ("colorpalettes".equals(customType))
      {
        ColorPalette colorPalette = ColorPaletteDAO.DEFAULT.getInstance().getColorPaletteByExtRef(extRef);
        lastUpdated = colorPalette.getDateModified();
      }
      else
      {
        // For plain brandings the external reference is the branding id in external string form.
        Id brandingId = Id.toId(PortalBranding.DATA_TYPE, extRef);
        PortalBranding brand = PortalBrandingDAO.get().loadById(brandingId);
        lastUpdated = brand.getModifiedDate();
      }
    }
    catch (KeyNotFoundException e)
    {
      // Object was deleted, keep null;
    }
    // The result is converted to epoch seconds to match the truncation in needReplication.
    return null == lastUpdated ? 0 : lastUpdated.toInstant().getEpochSecond();
  }

  /**
   * Retrieve the appropriate name for a given file: which is the external reference of a theme, a color palette,
   *  or the ID of a (regular) branding.
   */
  private String getCustomName(String uri, String customType)
  {
    // If there is no "repository" structure on the generated uri file path, return an empty string
    // Otherwise - the repository structure is assumed to be separated by '/' characters, with the customName being
    // the 3rd (or 4th) folder name in the hierarchy.
    String[] names = uri.split("/");
    if ("themes".equals(customType) || "colorpalettes".equals(customType))
    {
      // For a uri starting with "/", such as "/branding/themes/NAME/file", split gives "",
      // "branding", "themes", "NAME", so index 3 is the external reference. For other brandings,
      // "/branding/ID/file" puts the id at index 2. A shorter uri yields "", which needReplication
      // treats as a default entity.
      return names.length >= 4 ? names[3] : "";
    }
    else
    {
      return names.length >= 3 ? names[2] : "";
    }
  }
}
