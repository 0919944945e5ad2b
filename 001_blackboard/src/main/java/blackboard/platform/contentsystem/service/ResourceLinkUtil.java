package blackboard.platform.contentsystem.service;

import blackboard.platform.contentsystem.data.ResourceURL;

/**
 * Helpers for the links that text makes to content system resources.
 */
public final class ResourceLinkUtil
{
  private ResourceLinkUtil()
  {
  }

  /**
   * Gives the permanent (xid) reference of a resource URL, which keeps pointing at the resource
   * when it is moved or renamed: "xid-[resource id]", with "-[version]" for a versioned link.
   *
   * @param url a parsed resource URL that has a permanent id
   * @return the xid reference, without a leading slash
   */
  public static String getLinkXid(ResourceURL url)
  {
    String resourceId = ResourceUtil.getResourceIdFromPermanentId(url.getPermanentId());
    StringBuilder xid = new StringBuilder(ResourceURL.CONTENT_SYSTEM_UID_KEY).append(resourceId);
    // For resource id 123 with version 4 the result is xid-123-4; for an unversioned link it is
    // xid-123.
    if (url.getVersion() != ResourceURL.NON_VERSIONED)
    {
      xid.append('-').append(url.getVersion());
    }
    return xid.toString();
  }
}
