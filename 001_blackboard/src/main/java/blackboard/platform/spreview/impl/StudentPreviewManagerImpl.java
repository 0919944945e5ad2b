/*
 * Decides whether a user is a preview user by looking up the owner key in that user's registry;
 * the user counts as one only when that entry is found.
 */
package blackboard.platform.spreview.impl;

import blackboard.data.registry.UserRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.spreview.StudentPreviewManager;

/**
 * Student preview manager that recognizes preview users by the owner entry in their registry.
 */
public class StudentPreviewManagerImpl implements StudentPreviewManager
{
  @Override
  public boolean isPreviewUser(Id userId)
  {
    // Ids that fail the primary key check answer false without any registry read.
    if (!Id.isValidPkId(userId))
    {
      return false;
    }
    try
    {
      return UserRegistryUtil.getString(userId, PREVIEW_OWNER_KEY, null) != null;
    }
    catch (PersistenceException e)
    {
      // The checked storage failure is rethrown unchecked because the interface method declares no
      // exceptions.
      throw new PersistenceRuntimeException(e);
    }
  }
}
