package blackboard.platform.contentsystem.service;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.platform.contentsystem.manager.IDocumentManagerEx;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Util class for content system resource locations and identifiers.
 */
public class ResourceUtil
{
  // URL properties
  public static final String XY_PREFIX = "_xy-";
  public static final String XID_PREFIX = "xid-";
  public static final String PID_PREFIX = "pid-";
  public static final String PID_URL_PREFIX = "/" + PID_PREFIX;
  public static final String PARENT_DATATYPE_PREFIX = "-dt-";
  public static final String RID_PREFIX = "-rid-";
  // delimiter between the parts of an xid, e.g. xid-201_1-3
  private static final String XID_PART_DELIMITER = "-";

  /**
   * The link is either at the start of the string or right after a slash, so text like "axid-1_2"
   * does not count as a constructed link.
   */
  private static final Pattern XID_LINK_PATTERN = Pattern.compile("(?:^|/)" + XID_PREFIX + "\\d+_\\d+");
  private static final Pattern XY_ID_LINK_PATTERN = Pattern.compile("(?:^|/)" + XY_PREFIX + "\\d+-\\d+");
  /**
   * Captures, in order, the pid prefix, the parent pk1, the datatype prefix, the datakey, the rid
   * prefix, the resource id and an optional version; the trailing slash is required, so a pid with
   * nothing after it does not match here.
   */
  private static final Pattern PID_PATTERN_PATH = Pattern.compile("bbcswebdav/(" + PID_PREFIX + ")(\\d+)(" + PARENT_DATATYPE_PREFIX + ")(\\w+)(" + RID_PREFIX + ")(\\d+_\\d+)-?(\\d*)?/");
  /**
   * Same groups as the path form but anchored to the whole string, so it validates a bare pid
   * token such as pid-5-dt-course-rid-201_1-3.
   */
  private static final Pattern PID_PATTERN = Pattern.compile("^(" + PID_PREFIX + ")(\\d+)(" + PARENT_DATATYPE_PREFIX + ")(\\w+)(" + RID_PREFIX + ")(\\d+_\\d+)-?(\\d*)?$");
  /**
   * Group 2 holds the resource id plus optional version, for example 201_1-3, which
   * insertParentIdToken reuses as "$2".
   */
  private static final Pattern XID_PATTERN = Pattern.compile("bbcswebdav/(" + XID_PREFIX + ")((\\d+)_(\\d+)-?(\\d*)?)");
  private static final Pattern PERM_ID_PATTERN = Pattern.compile("^(\\d+)_(\\d+)-?(\\d*)?");

  /**
   * Internal sessions path
   */
  public static final String SESSIONS_PATH = "/internal/sessions";

  /**
   * Xythos path for local use
   */
  public static final String INTERNAL_ROOT_PATH = "/internal/";

  /**
   * Xythos path separator
   */
  public static final String XYTHOS_PATH_SEPARATOR = "/";

  /**
   * Checks to see if the provided String is a constructed URL, or just a URL name
   * 
   * @param uri A URL or URL name
   * @return True if the provided String is a constructed URL, false otherwise
   */
  public static boolean isConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }

    // A leading digit is treated as a bare permanent id such as 201_1, so it counts as constructed
    // even without a prefix.
    return (isASConstructedURL(uri) || isCoreConstructedURL(uri) || Character.isDigit(uri
        .charAt(0)));
  }

  /**
   * Checks to see if the provided String is a constructed AS URL
   * 
   * @param uri A URL
   * @return True if the provided String is a constructed AS URL, false otherwise
   */
  public static boolean isASConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }

    // test for constructed URL 'xid-' Pattern in URI
    try
    {
      Matcher matcher = XID_LINK_PATTERN.matcher(uri); // extract WebDAV link
      return matcher.find();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Checks to see if the provided String is a constructed core URL
   * 
   * @param uri A URL
   * @return True if the provided String is a constructed core URL, false otherwise
   */
  public static boolean isCoreConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }
    try
    {
      // test for constructed URL '_xy-' Pattern in URI
      Matcher matcher = XY_ID_LINK_PATTERN.matcher(uri);
      return matcher.find();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Checks to see if the provided String is a permanent ID rather than an XID. Digits then an
   * underscore then digits followed by an optional dash and more digits is a permanent ID Example
   * of permanent id: 201_1423994_1
   * 
   * @param xid The xid of the resource
   * @return True if the provided String is a permanent Id, false otherwise
   */
  public static boolean isPermanentId(String xid)
  {
    if (StringUtil.isEmpty(xid))
    {
      return false;
    }
    try
    {
      // test for the permanent id pattern
      Matcher matcher = PERM_ID_PATTERN.matcher(xid);
      // find() without an end anchor accepts any string that merely starts with digits,
      // underscore, digits; "12_3abc" returns true.
      return matcher.find();
    }
    catch (Exception e)
    {
      return false;
    }
  }


  /**
   * Convenience method for getting the datatype.
   * @param key
   * @return DataType
   * @throws EntityTypeNotFoundException
   */
  public static DataType getDataType(String key) throws EntityTypeNotFoundException
  {
    return (EntityTypeRegistryFactory.getInstance().getDataType(key));
  }

  /**
   * Convenience method for getting the datakey.
   * @param datatype
   * @return String key
   * @throws EntityTypeNotFoundException
   */
  public static String getDatakey(DataType datatype) throws EntityTypeNotFoundException
  {
    return (EntityTypeRegistryFactory.getInstance().getKey(datatype));
  }

  /**
   * Build a resource link token using the parent id. The format is: pid-[PK1]-dt-[DATATYPE]-rid-[XID]
   * 
   * @param id the parent id
   * @param xid the resource xid
   * @return the token, or an empty string if the id is not a valid PkId
   */
  public static String getResourceLinkToken(Id id, String xid)
  {
    // Stays empty, and an empty string is returned, when the id is invalid or not a PkId.
    StringBuilder sb = new StringBuilder();

    if (Id.isValid(id) && (id instanceof PkId))
    {
      sb.append(PID_PREFIX);

      sb.append(IdWrapper.getPk1AsRequestString(id));

      sb.append(PARENT_DATATYPE_PREFIX);

      // Throws EntityTypeNotFoundException if the registry has no key for the id's data type.
      sb.append(ResourceUtil.getDatakey(id.getDataType()));

      sb.append(RID_PREFIX);

      sb.append(xid);
    }
    return sb.toString();
  }

  /**
   * Inserts the parent id token in front of every xid in the WebDAV links of the text.
   * 
   * @param text
   * @param parentId
   * @return the text with the parent id tokens inserted
   */
  public static String insertParentIdToken(String text, Id parentId)
  {
    // Returns the text unchanged unless it holds a WebDAV link and the parent id is a valid PkId.
    if (StringUtil.notEmpty(text) && Id.isValid(parentId) && (parentId instanceof PkId)
        && text.contains("bbcswebdav"))
    {
      Matcher xidMatcher = XID_PATTERN.matcher(text);
      // The find() here only decides whether to rewrite; replaceAll rescans from the start and
      // rewrites every xid link, not just the first.
      if (xidMatcher.find())
      {
        StringBuilder replacement = new StringBuilder("bbcswebdav");
        replacement.append("/").append(ResourceUtil.PID_PREFIX)
            .append(IdWrapper.getPk1AsRequestString(parentId));

        // add datakey
        replacement.append(ResourceUtil.PARENT_DATATYPE_PREFIX)
            .append(ResourceUtil.getDatakey(parentId.getDataType()));

        // ResourceUtil.RID_PREFIX has rid
        replacement.append(ResourceUtil.RID_PREFIX).append("$2").append("/");

        // keep the original xid
        replacement.append(ResourceUtil.XID_PREFIX).append("$2");
        return xidMatcher.replaceAll(replacement.toString());
      }
    }

    return text;
  }

  /**
   * Removes the parent datatype/id portion of WebDAV links in the text, if the /pid-xxx is
   * present.
   */
  public static String removeParentIdToken(String text)
  {
    // Throws NullPointerException on null text; every pid segment up to its trailing slash is
    // replaced, leaving the xid that follows it.
    Matcher pidMatcher = PID_PATTERN_PATH.matcher(text);
    if (pidMatcher.find())
    {
      return pidMatcher.replaceAll("bbcswebdav/");
    }
    return text;
  }

  /**
   * Checks to see if there is a valid "pid" in the path portion of the URL
   * 
   * @param pidInPath
   * @return
   */
  public static boolean isValidPid(String pidInPath)
  {
    // Unanchored, so any path containing a full "bbcswebdav/pid-...-rid-.../" segment qualifies.
    Matcher pidPathMatcher = PID_PATTERN_PATH.matcher(pidInPath);
    return pidPathMatcher.find();
  }

  /**
   * Validates just the value of a pid and not necessarily part of a path
   * 
   * @param pid
   * @return true if this is a valid pid otherwise false
   */
  public static boolean isValidPidOnly(String pid)
  {
    Matcher pidMatcher = PID_PATTERN.matcher(pid);
    return pidMatcher.find();
  }

  /**
   * Replaces a system root prefix with a separator and normalizes backslashes to Xythos
   * separators.
   * 
   * @param src
   * @return String
   */
  public static String formatPathElement(String src)
  {
    if (StringUtil.isEmpty(src))
    {
      return src;
    }

    // Get rid of the system root, if it's there.
    // Mainly relevant on Windows.
    src = stripSystemPrefix(src);

    // Normalize the path delimiters on the string...
    src = src.replace('\\', XYTHOS_PATH_SEPARATOR.charAt(0));
    src = src.replace('/', XYTHOS_PATH_SEPARATOR.charAt(0));
    return src;
  }

  /**
   * Removes a trailing Xythos delimiter; unless endOnly, also removes a leading one.
   *
   * @param value
   * @param endOnly
   * @return String value stripped as requested
   */
  public static String stripWebDelimiters(String value, boolean endOnly)
  {
    if (StringUtil.isEmpty(value))
    {
      return value;
    }
    value = formatPathElement(value);
    final String c = String.valueOf(XYTHOS_PATH_SEPARATOR);
    // When endOnly is set, a leading separator is kept so a rooted first component stays rooted.
    if (endOnly)
    {
      // No-op; fall into value.endsWith($c) check
    }
    else if (value.startsWith(c))
    {
      value = value.substring(1);
    }
    if (value.endsWith(c))
    {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  /**
   * If the specified path has a file system prefix, the first occurrence of the prefix is
   * replaced with the system separator character. Otherwise, the return is the original string.
   */
  private static String stripSystemPrefix(String src)
  {
    if (StringUtil.isEmpty(src))
    {
      return src;
    }
    final String root = FilenameUtils.getPrefix(src);
    if (StringUtil.isEmpty(root))
    { // No check for specific path specification
      return src;
    }

    // The prefix is replaced with the platform separator; on Windows that backslash is then
    // converted to "/" by formatPathElement.
    return StringUtil.replaceFirst(src, root, String.valueOf(File.separatorChar));
  }

  /**
   * Simple check to see if the file is in storage under /internal. Keep in mind that this does not
   * do any security checks. Only simple string check to see that the file begins with /internal
   * 
   * @param location the file location of the resource
   * @return True if the location is in private storage under /internal otherwise false
   */
  public static boolean inPrivateStorage(File location)
  {
    return inPrivateStorage(location.getPath());
  }

  /**
   * Simple check to see if the parsed url string is part of the private storage under /internal.
   * Keep in mind that this does not do any security checks. Only simple string check to see that
   * the file begins with /internal
   * 
   * @param location a String which has the ResourceURL parsed to it
   * @return True if the location is in private storage under /internal otherwise false
   */
  public static boolean inPrivateStorage(String location)
  {
    // An empty location is never private, and the navigation manager is not consulted for it.
    if (StringUtil.isEmpty(location)) return false;

    return inPrivateStorage(location, INTERNAL_ROOT_PATH);
  }

  /**
   * Simple check to see if the file is in storage under /internal. Keep in mind that this does not
   * do any security checks. Only simple string check to see that the file begins with /internal
   * 
   * @param location the ResourceURL of the location
   * @return True if the location is in private storage under /internal otherwise false
   */
  public static boolean inPrivateStorage(ResourceURL location)
  {
    // A null ResourceURL falls through to the plain path check with an empty location, which
    // yields false.
    return inPrivateStorage(location, (location != null) ? location.getLocation() : null,
        INTERNAL_ROOT_PATH);
  }

  /**
   * Simple check to see if the file is in storage under /internal/sessions. Keep in mind that this
   * does not do any security checks. Only simple string check to see that the file begins with
   * /internal/sessions
   * 
   * @param location the file location of the resource
   * @return True if the location is in private storage under /internal/sessions otherwise false
   */
  public static boolean inPrivateSessionStorage(File location)
  {
    return inPrivateSessionStorage(location.getPath());
  }

  /**
   * Simple check to see if the parsed url string is part of the private session storage under
   * /internal/sessions. Keep in mind that this does not do any security checks. Only simple string
   * check to see that the file begins with /internal/sessions
   * 
   * @param location a String which has the ResourceURL parsed to it
   * @return True if the location is in private storage under /internal/sessions otherwise false
   */
  public static boolean inPrivateSessionStorage(String location)
  {
    if (StringUtil.isEmpty(location)) return false;

    return inPrivateStorage(location, SESSIONS_PATH);
  }

  /**
   * Simple check to see if the file is in storage under /internal/sessions. Keep in mind that this
   * does not do any security checks. Only simple string check to see that the file begins with
   * /internal/sessions
   * 
   * @param location the ResourceURL of the location
   * @return True if the location is in private storage under /internal/sessions otherwise false
   */
  public static boolean inPrivateSessionStorage(ResourceURL location)
  {
    return inPrivateStorage(location, (location != null) ? location.getLocation() : null,
        SESSIONS_PATH);
  }

  /**
   * Simple check to see if the file location has the storage location. Keep in mind that this does
   * not do any security checks.
   * 
   * @param location the location string to parse
   * @param storage the file path to check for
   * @return True if the location starts with the storage location other wise false
   */
  private static boolean inPrivateStorage(final String location, final String storage)
  {
    ResourceURL url = ContentSystemServiceExFactory.getInstance().getNavigationManager()
        .parseResourceLocation(location);
    return inPrivateStorage(url, location, storage);
  }

  /**
   * Simple check to see if the file location has the storage location. Keep in mind that this does
   * not do any security checks.
   * 
   * @param url the ResourceURL of the location
   * @param location the fileSystem path to check for
   * @param storage the file path to check for
   * @return True if the location starts with the storage location other wise false
   */
  private static boolean inPrivateStorage(final ResourceURL url, String location,
      final String storage)
  {
    // With no usable permanent id, only the raw path can be checked; that path must start with the
    // sessions path, so for INTERNAL_ROOT_PATH only locations under /internal/sessions pass.
    if (url == null || StringUtil.isEmpty(url.getPermanentId()) || !url.isValid())
    {
      location = formatPathElement(StringUtil.valueOf(location, ""));
      // special case for the only top level private folder not actually under /internal folder
      return location.startsWith(SESSIONS_PATH) && location.startsWith(storage);
    }
    // With a valid URL, the resolved location is what gets checked, rather than the string the
    // caller passed in.
    location = formatPathElement(url.getLocation());
    return location.startsWith(storage);
  }

  /**
   * Checks to see if the request is to the sessions dir with the current session id
   * Checks using if the requested location starts with any subdirectory or id of a subdirectory
   *
   * @param url the ResourceURL of the location
   * @return true if this is the student's session dir, false if on another user's session
   */
  public static boolean inMyPrivateSessionStorage(ResourceURL url)
  {
    String requestUri = "";
    // Strips only the first "/internal", so "/internal/sessions/abc" is validated as
    // "/sessions/abc"; any other location is validated as an empty string.
    if (url != null && url.getLocation().startsWith("/internal"))
    {
      requestUri = url.getLocation().replaceFirst("/internal", "");
    }
    BbSession session = ContextManagerFactory.getInstance().getContext().getSession();
    return SessionFolderUtil.validateSessionId(requestUri, session);
  }

  /**
   * Normalizes resource location by trimming web-delimiters from components, if present, and
   * joining with a web-standard delimiter. Does not apply any other cleanup or care about prefixed
   * components.
   * 
   * @param location A single path string or multiple location components; null or empty elements
   *          will be omitted from return value.
   * @return String
   */
  public static String normalizeResourceLocation(String... location)
  {
    // A null array returns null, but an array whose elements are all empty returns "".
    if (location == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String elem : location)
    {
      if (StringUtil.isEmpty(elem))
      {
        continue;
      }
      if (first)
      {
        // Only strip the trailing slash since the first component could be rooted
        elem = stripWebDelimiters(elem, true);
        first = false;
      }
      else
      {
        // Strip both leading and trailing slashes
        sb.append(XYTHOS_PATH_SEPARATOR);
        elem = stripWebDelimiters(elem, false);
      }
      sb.append(elem);
    }

    return sb.toString();
  }

  /**
   * Convenience method for getting the secured storage path for this course.
   * @param crs the course
   * @return String path relative to the content system root directory
   */
  public static String getSecuredCourseLocation(Course crs)
  {
    return getSecuredCourseLocation(crs.getCourseId());
  }

  /**
   * Convenience method for getting the secured storage path for this course.
   * @param courseId the course id
   * @return String path relative to the content system root directory
   */
  public static String getSecuredCourseLocation(String courseId)
  {
    // Not normalized: a null courseId yields "/internal/courses/null".
    return String.format("/internal/courses/%s",courseId);
  }

  /**
   * @param subpath the path to append to /internal/sessions
   * @return String path relative to the content system root directory
   */
  public static String getSecuredSessionsLocation(String subpath)
  {
    return String.format("%s/%s",SESSIONS_PATH, subpath);
  }

  /**
   * This method returns a permanent link to the resource in the format resourceid-version
   *
   * @param resource The Resource item to link to
   * @param version The version of the resource to link to. This may only be specified if the
   * Resource is a ResourceFile instance
   *
   * @return The unique permanently persisted ID of the ResourceFile item
   */
  public static String getResourceXid(Resource resource, Integer version)
  {
    // Drops a trailing -version, so a permanent id of 201_1-3 yields the resource id 201_1.
    String resourceId = ResourceUtil.getResourceIdFromPermanentId(resource.getPermanentId());
    String xid = XID_PREFIX + resourceId;
    if (resource instanceof ResourceFile)
    {
      ResourceFile file = (ResourceFile) resource;
      // An explicit version overrides the file's own version; -1 means no version suffix is added.
      int rev = version != null? version : file.getVersion();
      if(rev != -1)
      {
        xid = xid + "-" + rev;
      }
    }
    return xid;
  }

  /**
   * This method returns a permanent link to the resource constructed from the resource id and the
   * version in the format resourceid-version
   *
   * @param resourceId The ID of the resource (AspectResourceImpl, ResourceFileImpl, ResoureLinkImpl) to link to
   * @param version The version of the resource to link to or null if just the resource is desired.
   * This may only be specified if the Resource is a ResourceFile instance
   *
   * @return The unique permanently persisted ID of the Resource item
   */
  public static String getXidFromResourceIdAndVersion(Id resourceId, Integer version) {
    // Drops the first character of the external string, assumed to be a leading underscore, so
    // "_201_1" becomes "201_1".
    String resourceIdStr = resourceId.toExternalString().substring(1);
    String xid = XID_PREFIX + resourceIdStr;
    if(version != null && version != -1)
    {
      xid = xid + "-" + version;
    }

    return xid;
  }

  /**
   * This method returns a permanent link to the resource in the format resourceid-version
   *
   * @param resourceXid The resource xid from which to link
   * @param version The version of the resource to link to. This may only be specified if the
   * Resource is a ResourceFile instance and version is not already in the resource xid
   * @return The unique permanently persisted ID of the ResourceFile item
   */
  public static String getVersionedXidFromXid(String resourceXid, Integer version)
  {
    StringBuilder xid = new StringBuilder();
    // Splits into at most three parts, so "xid-201_1-3" yields "xid", "201_1" and "3"; a string
    // with no dash is returned unchanged.
    final String[] parts = resourceXid.split(XID_PART_DELIMITER, 3);
    if (parts.length > 1)
    {
      xid.append(parts[0]).append(XID_PART_DELIMITER).append(parts[1]);
      // A version of -1 neither adds a suffix nor keeps the existing one, so the result loses its
      // version.
      if (version != null && version != -1 && parts.length > 1)
      {
        xid.append(XID_PART_DELIMITER).append(version);
      }
      else if (version == null && parts.length > 2) // keep existing version
      {
        xid.append(XID_PART_DELIMITER).append(parts[2]);
      }
      return xid.toString();
    }
    return resourceXid;
  }

  /**
   * Returns the resource Id from a permanent Id string. Permantent id format:
   * <resourceid>{-version} where version is <digits>
   * 
   *
   * @param permanentId ResourceFile Permanent ID
   *
   * @return The resource Id within the permanent id
   */
  public static String getResourceIdFromPermanentId(String permanentId) {
    // this removes everything after the last - if it exists
    return (!permanentId.contains("-"))? permanentId : permanentId.substring(0, permanentId.lastIndexOf("-"));
  }

  /**
   * Parses the version from the location
   *
   * @param location may be a resourceFile xid or just a resourceFile instance
   *
   * @return The version found in the location
   */
  public static Integer getVersionFromLocation(String location)
  {
    Integer version = null;
    // if not one of our constructed urls then just look for a number
    if (isConstructedURL(location) && !isCoreConstructedURL(location))
    {
      // For "xid-201_1-3", the tokens are "xid-201", then "1" once the delimiters become "_-",
      // then "3", which is parsed as the version.
      StringTokenizer tkn = new StringTokenizer(location, "_");
      if(!tkn.hasMoreElements())
      {
        return null;
      }
      try
      {
        // no matter even the first token is -, in this case, parse as _x_x
        tkn.nextToken();
        // Switching delimiters here makes the following tokens split on dashes as well as
        // underscores.
        tkn.nextToken("_-");
        if(tkn.hasMoreTokens())
        {
          try
          {
            version = Integer.parseInt(tkn.nextToken());
          }
          catch (NumberFormatException e)
          {
            // don't care just leave null
          }
        }
      }
      catch(NoSuchElementException e)
      {
        // don't care just leave null
      }
    }
    return version;
  }

  // Matches html tag attributes that are WebDAV links or private files; private files are denoted
  // by @X@EmbeddedFile.location@X@ or @X@EmbeddedFile.cslocation@X@
  private static final Pattern WEBDAV_AND_PRIVATE_LINK_PATTERN=Pattern.compile("<[^>]+\\s*=\\s*['\"](@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern MATHML_PATTERN = Pattern.compile("<[^>]+data-mathml\\s*=\\s*['\"][^'\"]+['\"][^>]*>" , Pattern.CASE_INSENSITIVE);

  /**
   * This method goes thru and collects all embedded files in an html string and returns the internal links to the images
   * This pattern assumes ids or private docs names
   * Tag Example : <img data-mathml="" src="@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/xid-1983357" style="width:520px;height:178px">
   * Expected regions : @X@EmbeddedFile.requestUrlStub@X@bbcswebdav/ Group 1    and    xid-1983357 Group 2
   * @param text
   * @param includeMathML
   * @return the collected ids or private document names
   */
  public static List<String> getEmbeddedXythosIdsOrPrivateDocNames(String text, boolean includeMathML)
  {
    List<String> resourcePathList = new ArrayList<String>();
    if (!StringUtil.isEmpty(text))
    {
      //match web dav or private file embedded in html
      Matcher matcher = WEBDAV_AND_PRIVATE_LINK_PATTERN.matcher(text);
      //extract web dav link
      while (matcher.find())
      {
        if (!includeMathML)
        {
          // Only the matched tag is tested, so a data-mathml attribute anywhere in that tag skips
          // its link.
          Matcher mathMLMatcher = MATHML_PATTERN.matcher(matcher.group(0));
          if (mathMLMatcher.find())
          {
            continue;
          }
        }
        resourcePathList.add(matcher.group(2));
      }
    }
    return resourcePathList;
  }

  /**
   * Returns the xid prefix with an underscore.  <br/>
   * prefixWithUnderscoreIfNotAlreadyTheCase("xid") = "_xid" <br/>
   * prefixWithUnderscoreIfNotAlreadyTheCase("_xid") = "_xid" <br/>
   * prefixWithUnderscoreIfNotAlreadyTheCase(null) throws {@code IllegalArgumentException}
   * @param xid the string that is xid or has a prefiix of _ in front if the xid
   * @return the input string with the _ in front ensured
   */
  public static String prefixWithUnderscoreIfNotAlreadyTheCase(String xid)
  {
    // Rejects both null and "" with IllegalArgumentException.
    if (StringUtil.isEmpty(xid)) throw new IllegalArgumentException("Input cannot be empty.");
    return (!xid.startsWith("_")) ? "_" + xid : xid;
  }

  /**
   * Returns the portion of the path that's relative to the root directory of the course. Paths
   * outside the course root directory are returned unchanged.
   * @param courseId
   * @param path
   * @return the relative link, or null if courseId or path is empty
   */
  public static String getRelativeLink(String courseId, File path) {
    
    String relativeLink = null;
    
    if (StringUtil.notEmpty(courseId) && path != null && StringUtil.notEmpty(path.getPath())) {
      
      IDocumentManagerEx documentMgr = null;
      String inputPath = path.getPath();
      
      String privateRootDir = INTERNAL_ROOT_PATH;
      // On platforms whose separator is not "/", both the private root and the course root are
      // converted to native form so they compare against File.getPath() output.
      if (!File.separator.equals(XYTHOS_PATH_SEPARATOR)) {
        privateRootDir = new File(privateRootDir).getPath();
      }
      
      if (inputPath.startsWith(privateRootDir)) { // if the path means in private storage, e.g. "/internal/xxx/xxx....."
        documentMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
      }
      else {
        documentMgr = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
      }
      
      String courseRootDir = documentMgr.getCourseRootDirectoryPath(courseId);
      if (!File.separator.equals(XYTHOS_PATH_SEPARATOR)) {
        courseRootDir = new File(courseRootDir).getPath();
      }
      
      if (inputPath.startsWith(courseRootDir)) { // if the path means within courseRootDirectory
        // For a path under the course root, for example "<courseRoot>/img/a.png", this returns
        // "/img/a.png". This is a plain prefix comparison, so a sibling directory that shares the
        // prefix also matches.
        relativeLink = inputPath.substring(courseRootDir.length());
      }
      else {
        // not within the course root directory, so keep the path as it is
        relativeLink = inputPath;
      }
    }
    
    return relativeLink;
  }


}
