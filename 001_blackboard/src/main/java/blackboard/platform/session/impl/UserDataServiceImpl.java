/*
 * Reads and stores user data through the thread's current context. PERMANENT values are user
 * registry entries keyed by the context's user id. TEMPORARY values are global keys of the
 * context's session, or context attributes when there is no session. Both methods catch any
 * exception, log a warning and answer with the default value or false, so callers never see a
 * failure.
 */
package blackboard.platform.session.impl;

import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.UserDataService;

/**
 * User data kept for the context's user: temporary values as global keys of the context's session (as
 * context attributes when the context has no session), permanent values as user registry entries.
 */
public class UserDataServiceImpl implements UserDataService
{
  /**
   * The prefix keeps sessionless values apart from other context attributes: key "x" becomes the
   * UserDataService class name followed by ".x".
   */
  private static final String ATTRIBUTE_PREFIX = UserDataService.class.getName() + ".";

  @Override
  public String getString(String key, Scope scope, String defaultValue)
  {
    try
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      String value;
      if (scope == Scope.PERMANENT)
      {
        value = loadPermanent(ctx.getUserId(), key);
      }
      else
      {
        BbSession session = ctx.getSession();
        value = (session != null) ? session.getGlobalKey(key) : (String) ctx.getAttribute(ATTRIBUTE_PREFIX + key);
      }
      // A stored null counts as absent, so the default is returned for it as well.
      return (value == null) ? defaultValue : value;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("Unable to read user data " + key, e);
      return defaultValue;
    }
  }

  private static String loadPermanent(Id userId, String key) throws Exception
  {
    // Without a valid user id there is no registry entry to read, so the value counts as absent.
    if (!Id.isValid(userId))
    {
      return null;
    }
    try
    {
      return UserRegistryEntryDbLoader.Default.getInstance().loadByKeyAndUserId(key, userId).getValue();
    }
    catch (KeyNotFoundException e)
    {
      // A missing registry entry is an ordinary absence, so it is neither logged nor treated as an
      // error.
      return null;
    }
  }

  @Override
  public boolean setStringIgnoreError(String key, String value, Scope scope)
  {
    try
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if (scope == Scope.PERMANENT)
      {
        Id userId = ctx.getUserId();
        if (!Id.isValid(userId))
        {
          LogServiceFactory.getInstance().logWarning("No user to store user data " + key + " for");
          return false;
        }
        UserRegistryEntryDbPersister persister = UserRegistryEntryDbPersister.Default.getInstance();
        // Deleting before persisting replaces any earlier entry for the key. For a null value only
        // the deletion runs, which is how null removes the value.
        persister.deleteByKeyAndUserId(key, userId, false);
        if (value != null)
        {
          persister.persist(new UserRegistryEntry(userId, key, value));
        }
        return true;
      }
      BbSession session = ctx.getSession();
      if (session == null)
      {
        // Here a null value is stored as a null attribute, which getString then reads as absent.
        ctx.setAttribute(ATTRIBUTE_PREFIX + key, value);
      }
      else if (value == null)
      {
        // For a session, null removes the global key rather than storing a null.
        session.removeGlobalKey(key);
      }
      else
      {
        session.setGlobalKey(key, value);
      }
      return true;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning("Unable to store user data " + key, e);
      return false;
    }
  }
}
