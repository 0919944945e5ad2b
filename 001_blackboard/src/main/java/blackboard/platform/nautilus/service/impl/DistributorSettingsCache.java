package blackboard.platform.nautilus.service.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.DistributorSetting;

import java.util.List;

/**
 * Caches distributor settings, storing and handing out copies so callers never hold a reference to
 * the cached instance.
 */
public class DistributorSettingsCache extends AbstractObjectCache<DistributorSetting>
{
  private static final DistributorSettingsCache INSTANCE = new DistributorSettingsCache();
  private static final String CACHE_NAME = "nautilusDistributorSettingsCache";
  private static final String KEY_PREFIX = "loadByDistribAndUser::";

  public static final DistributorSettingsCache getInstance()
  {
    return INSTANCE;
  }

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  @Override
  public void put(final DistributorSetting setting)
  {
    put(setting, false);
  }

  @Override
  public void put(final DistributorSetting setting, boolean notifyCacheReplicators)
  {
    // Cache a clone of the DistributorSetting object instead of the object itself. This prevents other
    // components from making changes to cached objects.
    super.put(new DistributorSetting(setting), notifyCacheReplicators);
  }

  public DistributorSetting getByDistributorAndUser(String distributor, Id userId)
  {
    // See put() note about cloning objects. Return a clone here as well to avoid reference
    // sharing between the cached object and the object returned from this method.
    DistributorSetting cachedSetting = getByKey(getKey(distributor, userId), KEY_PREFIX);
    // A miss returns null as is; only a hit is copied.
    return null == cachedSetting ? cachedSetting : new DistributorSetting(cachedSetting);
  }

  @Override
  protected List<String> getKeys(DistributorSetting t)
  {
    // Each setting is indexed under the base keys plus a prefixed distributor/user key, which
    // getByDistributorAndUser looks up with the same prefix.
    List<String> keys = super.getKeys(t);
    if (t != null)
    {
      String key = getKey(t.getDistributor(), t.getUserId());
      keys.add(KEY_PREFIX + key);
    }
    return keys;
  }

  private String getKey(String distributor, Id userId)
  {
    // The distributor is lower-cased, so lookups ignore its case; distributor and userId must be
    // non-null or this throws NullPointerException.
    return "" + distributor.toLowerCase() + ":" + userId.toExternalString();
  }
}
