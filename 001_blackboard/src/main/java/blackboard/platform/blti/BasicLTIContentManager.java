package blackboard.platform.blti;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

/**
 * Loads LTI links of course content and tells whether they may be launched.
 */
public interface BasicLTIContentManager
{
  /**
   * Throws KeyNotFoundException when no content has this id.
   */
  BasicLTIContent loadById(Id contentId) throws KeyNotFoundException;

  /**
   * @return the key and secret set on the link itself
   * @throws KeyNotFoundException when the link has none
   */
  BasicLTILinkCredential loadCredentialsForLink(Id contentId) throws KeyNotFoundException;

  /**
   * @return whether a link to this host may be launched: the domain configuration that matches the
   *         host is approved
   */
  boolean isLaunchable(Id contentId, String urlHost);
}
