/*
 * Loads LTI content and link credentials by delegating to the DAO singletons, and decides whether
 * a link may launch by looking up the domain configuration of the URL host through
 * BasicLTIDomainConfigManagerFactory.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIContentDAO;
import blackboard.persist.blti.BasicLTILinkCredentialDAO;
import blackboard.platform.blti.BasicLTIContentManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.util.StringUtil;

/**
 * Implementation of {@link BasicLTIContentManager} over {@link BasicLTIContentDAO} and the domain
 * configurations.
 */
public class BasicLTIContentManagerImpl implements BasicLTIContentManager
{
  @Override
  public BasicLTIContent loadById(Id contentId) throws KeyNotFoundException
  {
    return BasicLTIContentDAO.getInstance().loadById(contentId);
  }

  @Override
  public BasicLTILinkCredential loadCredentialsForLink(Id contentId) throws KeyNotFoundException
  {
    return BasicLTILinkCredentialDAO.getInstance().loadByContentId(contentId);
  }

  @Override
  public boolean isLaunchable(Id contentId, String urlHost)
  {
    // A null or empty host returns false before any lookup.
    if (StringUtil.isEmpty(urlHost))
    {
      return false;
    }
    try
    {
      // The host is matched against the configured domains; an unknown host throws
      // KeyNotFoundException, which the catch below turns into false.
      BasicLTIDomainConfig config = BasicLTIDomainConfigManagerFactory.getInstance().loadByDomain(urlHost);
      // Calling equals on the Approved constant means a null status counts as not launchable
      // instead of throwing; any status other than Approved, such as NeedsApproval, blocks the
      // launch.
      return config != null && BasicLTIDomainConfig.Status.Approved.equals(config.getStatus());
    }
    catch (KeyNotFoundException e)
    {
      // no configuration for the host: an unknown tool provider is not launched
      return false;
    }
  }
}
