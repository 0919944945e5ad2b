package blackboard.platform.contentsystem.data;

import blackboard.persist.Id;

/**
 * Defines various component pieces which are needed to create and manage a proper URL in class Content.
 */
public interface ResourceURL
{
  /**
   * The constant defining the key/prefix for hidden content system values in URLs
   */
  public static final String CONTENT_SYSTEM_UID_KEY = "xid-";

  /**
   * The servlet path for an unhidden (legacy-style) URL
   */
  public static final String CONTENT_SYSTEM_UID_SERVLET_PATH = "/" + CONTENT_SYSTEM_UID_KEY;

  /**
   * The servlet path for an unhidden (new style) URL
   */
  public static final String CONTENT_SYSTEM_XY_SERVLET_PATH = "/_xy-";

  /**
   * The context path for all hidden content system URLs
   */
  public static final String CONTENT_SYSTEM_WEBUI_PATH = "/webapps/cmsmain/webui";

  /**
   * The String constant defining the top of the directory hierarchy that contains the base set of default resources
   */
  public static final String INTERNAL_ROOT = "/internal";

  /**
   * A constant defining version integers which should be interpreted as an unversioned resource
   */
  public static final int NON_VERSIONED = -1;


  /**
   * Returns the permanent identifier of the resource
   */
  public String getPermanentId();

  /**
   * Returns the docstore Id for this resource (which will only be set if this is a file resource)
   */
  public String getDocstoreId();

  /**
   * Returns the version associated with this resource. This either be an integer which is an index into resource_files
   * records, or the value {@link #NON_VERSIONED} which is a flag that
   * interpretation of a version number isn't intended for this resource.
   */
  public int getVersion();

  /**
   * Returns the base name of the resource (is null if this represents the resource record but no actual file)
   */
  public String getBaseName();

  /**
   * Returns the mime-type associated with the resource
   */
  public String getMimeType();

  /**
   * Returns the type of the associated resource
   */
  public Resource.Type getType();

  /**
   * Returns the location of the associated resource
   */
  public String getLocation();

  /**
   * Returns the Id of the Persistent object that owns this resource (could be null an improperly-formatted cs id was
   * encountered in the id string the URL was initialized from).
   */
  public Id getParentId();

  /**
   * Returns the Id associated with a linked resource. Will be null for any resource not a link.
   */
  public String getLinkResourceId();

  /**
   * Returns the version associated with a linked resource. Will be -1 for any non-link resource.
   */
  public int getLinkResourceVersion();

  /**
   * Returns any context token supplied for a linked resource. Will be null for any non-link resource
   * or when the resource doesn't have a context token.
   */
  public String getLinkResourceToken();

  /**
   * Returns whether or not the use should have access to this resource as part of a content page
   */
  public Availability getUserAvailability();

  /**
   * Returns whether this resource has a valid/known type
   */
  public boolean isValid();

  /**
   * Classifies how a resource may be served on a content page; Undefined is the fallback when
   * availability cannot be recognized rather than a third access level.
   */
  public static enum Availability
  {
    /**
     * Served without any access check.
     */
    Accessible, /* Should be publicly accessible */
    /**
     * Served only after some level of security check passes.
     */
    Protected,  /* Should be accessible only with some level of security */
    /**
     * Returned when the availability cannot be determined, so callers must decide how to treat it.
     */
    Undefined   /* Availability isn't recognizable */
  }
}
