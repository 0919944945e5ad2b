/*
 * getHiddenContentItems parses the stored list of one membership and folder. setContentItemHidden
 * reads that list, adds or removes one id, and writes the whole list back only when it changed.
 */
package blackboard.platform.content.impl;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.content.ContentUserManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the collapsed items of each folder in the user's permanent data, as a comma separated list
 * of content ids under a key naming the membership and the folder.
 */
public class ContentUserManagerImpl implements ContentUserManager
{
  static final String KEY_PREFIX = "contentlist.hidden.";

  /**
   * The key joins the prefix, the membership's external id, a dot and the folder's external id, so
   * each membership and folder pair has its own list.
   */
  private static String key(Id courseMembershipId, Id folderId)
  {
    return KEY_PREFIX + courseMembershipId.toExternalString() + "." + folderId.toExternalString();
  }

  @Override
  public Set<Id> getHiddenContentItems(Id courseMembershipId, Id folderId)
  {
    // LinkedHashSet keeps the stored order, so a rewritten list keeps items in the order they were
    // collapsed.
    Set<Id> result = new LinkedHashSet<Id>();
    // With an invalid id nothing is read and the set stays empty, so setContentItemHidden then
    // starts from an empty list.
    if (!Id.isValid(courseMembershipId) || !Id.isValid(folderId))
    {
      return result;
    }
    String value = UserDataServiceFactory.getInstance().getString(key(courseMembershipId, folderId),
                                                                  UserDataService.Scope.PERMANENT, "");
    // Blank pieces, from an empty stored value or from doubled commas, are skipped. An id that
    // fails to parse is logged and left out, so it is gone from the list after the next write.
    for (String s : value.split(","))
    {
      if (!s.trim().isEmpty())
      {
        try
        {
          result.add(Id.generateId(Content.DATA_TYPE, s.trim()));
        }
        catch (PersistenceException e)
        {
          LogServiceFactory.getInstance().logWarning("Ignoring stored content id " + s, e);
        }
      }
    }
    return result;
  }

  @Override
  public void setContentItemHidden(Id courseMembershipId, Id folderId, Id contentId, boolean hidden)
  {
    Set<Id> ids = getHiddenContentItems(courseMembershipId, folderId);
    // add and remove return false when nothing changes, for example when hiding an item that is
    // already hidden, and then nothing is written.
    boolean changed = hidden ? ids.add(contentId) : ids.remove(contentId);
    if (!changed)
    {
      return;
    }
    StringBuilder sb = new StringBuilder();
    for (Id id : ids)
    {
      if (sb.length() > 0)
      {
        sb.append(',');
      }
      sb.append(id.toExternalString());
    }
    UserDataServiceFactory.getInstance().setStringIgnoreError(key(courseMembershipId, folderId), sb.toString(),
                                                              UserDataService.Scope.PERMANENT);
  }
}
