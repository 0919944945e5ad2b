package blackboard.platform.proxytool;

import blackboard.persist.Id;
import blackboard.platform.proxytool.dao.ProxyLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A proxy tool as its registration description gives it: the tool's id once registered, its
 * description text and the navigation links collected while the description is processed.
 */
public class ProxyToolDef
{
  private Id _pk1;
  private String _name;
  private String _description;
  /**
   * Filled only through addProxyNavigationLink.
   */
  private final List<ProxyLink> _proxyNavigationLinks = new ArrayList<>();

  /**
   * @return id of the registered proxy tool, or null before registration
   */
  public Id getPk1()
  {
    return _pk1;
  }

  public void setPk1(Id pk1)
  {
    _pk1 = pk1;
  }

  /**
   * Null until set.
   */
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public void addProxyNavigationLink(ProxyLink link)
  {
    _proxyNavigationLinks.add(link);
  }

  public List<ProxyLink> getProxyNavigationLinks()
  {
    // A read-only view that also shows links added after it was returned.
    return Collections.unmodifiableList(_proxyNavigationLinks);
  }
}
