package blackboard.cms.platform.contentsystem.service.impl;

import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceURL;

import java.net.URLConnection;

/**
 * Part of the content-system stand-in (see {@link ContentSystemServiceImpl}): a request URL parsed
 * against the folder store. A URL that names no stored resource is invalid, keeps the path it named
 * as its location and has no permanent id. Stored resources outside /internal are accessible to
 * everyone (the stand-in keeps no permissions); those under /internal are protected.
 */
final class FolderResourceURL implements ResourceURL
{
  private final String _location;
  private final String _permanentId;
  private final int _version;
  private final Resource.Type _type;

  /**
   * @param location the store path (starting with "/"), or the path the URL named
   * @param permanentId the resource id of a stored resource, or null
   * @param type FILE or FOLDER for a stored resource, null otherwise
   */
  FolderResourceURL(String location, String permanentId, int version, Resource.Type type)
  {
    _location = location;
    _permanentId = permanentId;
    _version = version;
    _type = type;
  }

  @Override
  public String getPermanentId()
  {
    return _permanentId;
  }

  @Override
  public String getDocstoreId()
  {
    return _type == Resource.Type.FILE ? _permanentId : null;
  }

  @Override
  public int getVersion()
  {
    return _version;
  }

  @Override
  public String getBaseName()
  {
    if (_type != Resource.Type.FILE)
    {
      return null;
    }
    return _location.substring(_location.lastIndexOf('/') + 1);
  }

  @Override
  public String getMimeType()
  {
    return _type == Resource.Type.FILE ? URLConnection.guessContentTypeFromName(_location) : null;
  }

  @Override
  public Resource.Type getType()
  {
    return _type;
  }

  @Override
  public String getLocation()
  {
    return _location;
  }

  /** The stand-in's URLs carry no parent token. */
  @Override
  public Id getParentId()
  {
    return null;
  }

  /** The stand-in has no link resources. */
  @Override
  public String getLinkResourceId()
  {
    return null;
  }

  @Override
  public int getLinkResourceVersion()
  {
    return NON_VERSIONED;
  }

  @Override
  public String getLinkResourceToken()
  {
    return null;
  }

  @Override
  public Availability getUserAvailability()
  {
    if (!isValid())
    {
      return Availability.Undefined;
    }
    return _location.startsWith(INTERNAL_ROOT + "/") ? Availability.Protected : Availability.Accessible;
  }

  @Override
  public boolean isValid()
  {
    return _type != null;
  }

  @Override
  public String toString()
  {
    return _location + (_permanentId == null ? "" : " (" + CONTENT_SYSTEM_UID_KEY + _permanentId + ")");
  }
}
