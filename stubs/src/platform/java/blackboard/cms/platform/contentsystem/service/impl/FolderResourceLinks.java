package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.CSResourceLinkDAO;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): the operations of the
 * ResourceLinkManager that the platform calls. A link records that a course object (the parent)
 * uses a resource of the store; links are kept by the platform's own CSResourceLinkDAO.
 */
final class FolderResourceLinks
{
  private final FolderStore _store;
  private final CSResourceLinkDAO _dao = new CSResourceLinkDAO();

  FolderResourceLinks(FolderStore store)
  {
    _store = store;
  }

  /**
   * Links the parent to every stored resource that the text embeds (by xid or by path), once per
   * resource and version.
   *
   * @return the decoded locations of the linked resources
   */
  List<String> registerEmbeddedResourceLinks(Id courseId, Id parentId, FormattedText text)
  {
    List<String> linked = new ArrayList<>();
    if (text == null || !Id.isValid(parentId))
    {
      return linked;
    }
    List<CSResourceLink> existing = new ArrayList<>(_dao.loadByCourseIdAndParentId(courseId, parentId));
    for (String reference : ResourceUtil.getEmbeddedXythosIdsOrPrivateDocNames(text.getText(), true))
    {
      String decoded = UrlUtil.decodeUrl(reference);
      ResourceURL url = _store.parse("bbcswebdav/" + (decoded.startsWith("/") ? decoded.substring(1) : decoded));
      if (!url.isValid() || url.getPermanentId() == null)
      {
        continue;
      }
      Integer version = url.getVersion() > 0 ? url.getVersion() : null;
      if (!isLinked(existing, url.getPermanentId(), version))
      {
        CSResourceLink link = new CSResourceLink();
        link.setCourseId(courseId);
        link.setParentId(parentId);
        link.setResourceId(url.getPermanentId());
        link.setVersion(version);
        link.setStorageType(url.getLocation().startsWith(ResourceURL.INTERNAL_ROOT + "/")
                            ? CSResourceLink.StorageType.PRIVATE : CSResourceLink.StorageType.PUBLIC);
        _dao.persist(link);
        existing.add(link);
      }
      linked.add(url.getLocation());
    }
    return linked;
  }

  private static boolean isLinked(List<CSResourceLink> links, String resourceId, Integer version)
  {
    for (CSResourceLink l : links)
    {
      if (resourceId.equals(l.getResourceId()) && java.util.Objects.equals(version, l.getVersion()))
      {
        return true;
      }
    }
    return false;
  }

  /** Removes the links of the parent in the course. */
  void unregisterResourceLinks(Id courseId, Id parentId)
  {
    _dao.deleteByCourseIdAndParentId(courseId, parentId);
  }
}
