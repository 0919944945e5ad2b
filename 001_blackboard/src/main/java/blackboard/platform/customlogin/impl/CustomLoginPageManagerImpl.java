/*
 * Stores and reads each branding's custom login page as a variable-length string in the system
 * registry. The key is the prefix followed by the branding's external id, and both methods build
 * it through key. A null or unset branding id therefore fails with IllegalArgumentException before
 * any registry access.
 */
package blackboard.platform.customlogin.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.customlogin.CustomLoginPageManager;

/**
 * Keeps each branding's custom login page in the system registry, under the key
 * {@value #KEY_PREFIX} followed by the branding's external id.
 */
public class CustomLoginPageManagerImpl implements CustomLoginPageManager
{
  /** Prefix of the registry keys. */
  public static final String KEY_PREFIX = "custom_login_page.";

  private static String key( Id brandingId )
  {
    if ( brandingId == null || !brandingId.isSet() )
    {
      throw new IllegalArgumentException( "A branding id is required" );
    }
    return KEY_PREFIX + brandingId.toExternalString();
  }

  @Override
  public String getBrandCustomLoginPage( Id brandingId ) throws PersistenceException
  {
    // The null default makes a missing entry read as null, which callers take as the standard
    // login page.
    return SystemRegistryUtil.getVarLengthString( key( brandingId ), null );
  }

  @Override
  public void setBrandCustomLoginPage( Id brandingId, String pageLocation ) throws PersistenceException
  {
    String key = key( brandingId );
    // Only null means removal; any non-null value, even an empty string, is stored as the page
    // location.
    if ( pageLocation != null )
    {
      SystemRegistryUtil.setVarLengthString( key, pageLocation );
      return;
    }
    // The delete runs only when an entry exists, so clearing a branding that has no custom page
    // does nothing.
    if ( SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyNoException( key ) != null )
    {
      SystemRegistryEntryDbPersister.Default.getInstance().deleteByKey( key );
    }
  }
}
