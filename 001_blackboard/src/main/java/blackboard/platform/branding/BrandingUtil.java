package blackboard.platform.branding;

import blackboard.base.NameValue;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseTheme;
import blackboard.data.course.Group;
import blackboard.data.role.PortalRole;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.common.ThemeType;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.branding.service.ThemeTypeManagerFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseThemeManager;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.group.impl.GroupSpaceUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.portal.data.PortalBranding;
import blackboard.util.ContextCachingLoader;
import blackboard.util.CourseThemeUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Branding utility.
 *
 */
public class BrandingUtil
{

  /**
   * Context attribute key under which getCssUrls stores the course theme it applied.
   */
  public static final String BRANDING_UTIL_COURSE_THEME = "BrandingUtil.courseTheme";

  public static final String DEFAULT_NAV_LOGO_URL = "/images/console/logos/blackboard_logo_white.svg";

  public static final String DEFAULT_LOGIN_LOGO_URL = "/images/ci/logos/bb-corp-logo.png";

  public static final String COMMON_SHARED_RTL_CSS = "/common/shared_rtl.css";

  public static final String COMMON_SHARED_CSS = "/common/shared.css";

  /**
   * File name of a brand's custom stylesheet, looked up in the brand's root directory.
   */
  public static final String           CSS_FILE_BRAND          = "brand.css";

  private static final String           CSS_FILE_THEME          = "theme.css";

  private static final String           CSS_FILE_APP_NAV        = "app_nav.css";

  /**
   * Sentinel role string that returnSafeRoleId treats the same as an empty one, yielding no role.
   */
  public static final String NULL_ROLE = "NULL";


  /**
   * Returns the localizable message relative to the specified key.
   *
   * @param key The resource bundle key
   * @param args The dynamic arguments to the message.
   * @return The localized message.
   */
  public static String getLocalizedMessage( String key, String ... args )
  {
    // Messages come from the "branding" bundle, with args filling the message placeholders.
    BundleManager mgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = mgr.getBundle( "branding" );

    return bundle.getString( key, args );
  }


  /**
   * Gets the name of the current brand theme.
   *
   * @param request doesn't really need to be HttpServletRequest - only need the serverName
   * @return the name of the theme or the localized "unknown" name if one of the lookups fails
   */
  public static String getCurrentBrandThemeName(ServletRequest request){
    return getCurrentBrandThemeName(request, null);
  }

  /**
   * Gets the name of the current brand theme.
   *
   * @param request doesn't really need to be HttpServletRequest - only need the serverName
   * @param userId if supplied, the primary role of the user will be used to get the current branding. otherwise,
   *               no role is passed.
   * @return the name of the theme or the localized "unknown" name if one of the lookups fails
   */
  public static String getCurrentBrandThemeName(ServletRequest request, Id userId) {
    // Stays null when no usable user id is given or the role lookup fails, so branding is then
    // resolved by host name alone.
    PortalRole userRole = null;
    // An Id that is present but not set is treated like no user.
    if (userId != null && userId.isSet() ) {
      try {
        // A failed lookup is swallowed so the theme name can still be resolved without a role.
        userRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(userId);
      } catch (PersistenceException e) {
        // fall back to no role
      }
    }
    // Only the server name of the request is used; a null request fails here with a
    // NullPointerException.
    Theme currentTheme = BrandingUtil.getCurrentBrandTheme(request.getServerName(), userRole );
    // Overwritten on both branches below; the localized "theme.name.unknown" text is what callers
    // get when no theme is found.
    String themeName = "Unknown";
    if (currentTheme != null) {
      themeName = currentTheme.getName();
    } else {
      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle _bundle = bundleMgr.getBundle("branding");
      themeName = _bundle.getString("theme.name.unknown");
    }
    return themeName;
  }

  /**
   * Gets the current brand theme.
   *
   * @param serverName the server name of the current request
   * @return the theme or null if one of the lookups fails
   */
  public static Theme getCurrentBrandTheme(String serverName){
    return getCurrentBrandTheme(serverName, null);
  }

  /**
   * Builds the absolute path of theme.css inside the theme's directory, which depends on the ext
   * ref and on whether it is a default theme.
   */
  public static String getThemeCssFilePath(Theme theme)
  {
    BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager( Branding.DATA_TYPE );
    try
    {
        return bMgr.getThemeDirectory(theme.getExtRef(),theme.getIsDefault()).getAbsolutePath()  + File.separatorChar + CSS_FILE_THEME;
    }
    catch ( FileSystemException e )
    {
      // File system failures are rethrown unchecked, so callers do not need to handle
      // FileSystemException.
      throw new RuntimeException( e );
    }
  }
  
  
  /**
   * Gets the current brand theme.
   *
   * @param serverName the server name of the current request
   * @param userRole the role of the user if any
   * @return the theme or null if one of the lookups fails
   */
  public static Theme getCurrentBrandTheme(String serverName, PortalRole userRole){
    String methodSignature = "getCurrentBrandTheme( String serverName )";

    // Any failure, including a null branding from the host lookup, is logged and turned into a
    // null result.
    try {
      BrandingManager brandingManager = BrandingManager.Factory.getInstance();
      Branding branding = brandingManager.getBrandingByHostNameAndRole(serverName, userRole);
      ThemeManager themeManager = ThemeManagerFactory.getInstance();
      return themeManager.getThemebyBrandingId(branding.getId());
    } catch ( Exception e ) {
      LogServiceFactory.getInstance().logError("getCurrentBrandTheme( String serverName ): Cannot get Current Brand Theme ",e);
      return null;
    }
  }

  /**
   * Turns a request value into a role Id; an empty string or "NULL" gives null rather than an Id.
   */
  public static Id returnSafeRoleId( String strId ) throws PersistenceException
  {
    Id roleId = null;

    if( StringUtil.notEmpty( strId ) && ! NULL_ROLE.equals( strId ))
    {
      roleId = Id.generateId( PortalRole.DATA_TYPE, strId );
    }

    return( roleId );
  }

  /**
   * Return the proper CourseId OR Course Name based on the course name setting of the current branding
   * @param userId - required - the current user
   * @param courseId - required - the courseid of the course for which we wish to get the proper display name
   * @param hostName - required - the host name of the server or client instance
   * @param membership - the CourseMembership of the user in course... can be null...
   * @return the display name of the course
   */
  public static String getCourseOrgNameByBrandingCourseNameType( Id userId, Id courseId, String hostName, CourseMembership membership)
  {    
    // Loads the course and delegates with preferCourseId and titleAttr both false, so mixed name
    // types return HTML spans.
    try {
      return getCourseOrgNameByBrandingCourseNameType(userId, CourseDbLoader.Default.getInstance().loadById(courseId), hostName, membership, false, false);
    } catch (PersistenceException e) {
      // Load failures are rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Return the proper CourseId OR Course Name based on the course name setting of the current branding
   * @param userId - required - the current user
   * @param courseId - required - the courseid of the course for which we wish to get the proper display name
   * @param hostName - required - the host name of the server or client instance
   * @param membership - the CourseMembership of the user in course... can be null...
   * @param preferCourseId - optional - if true prefer courseId over other settings.
   * @return the display name of the course
   */
    public static String getCourseOrgNameByBrandingCourseNameType( Id userId, Id courseId, String hostName, CourseMembership membership, boolean preferCourseId)
    {
        try {
            // Same as the four-argument variant, but lets the caller prefer the course id for
            // mixed name types.
            return getCourseOrgNameByBrandingCourseNameType(userId, CourseDbLoader.Default.getInstance().loadById(courseId), hostName, membership, preferCourseId, false);
        }
        catch (PersistenceException e) {
          throw new PersistenceRuntimeException(e);
        }
    }

  /**
   * Return the proper CourseId OR Course Name based on the course name setting of the current branding
   * @param userId - required - the current user
   * @param course - required - the course for which we wish to get the proper display name
   * @param hostName - required - the host name of the server or client instance
   * @param membership - the CourseMembership of the user in course... can be null...
   * @param preferCourseId - optional - if true prefer courseId over other settings.
   * @param titleAttr - the return string will be used in title attribute of the HTML element
   * @return the display name of the course
   */
  public static String getCourseOrgNameByBrandingCourseNameType(Id userId, Course course, String hostName, CourseMembership membership, boolean preferCourseId, boolean titleAttr) {

    // Starts from the given course; may be replaced by the child course below.
    Id courseId = course.getId();
    try
    {
      // use the child course if there is one and the user's role lets them see the actual
      // enrolled course name - don't change anything if there is no child id
      Id childCourseId = membership == null ? null : membership.getChildCourseId();
      if (Id.isValid(childCourseId) && RoleUtil.shouldSeeActualEnrolledCourseName(membership.getRole()) )
      {
        // Reloads only when the child differs, avoiding a second load of the same course.
        if (!Objects.equals( courseId, childCourseId ) )
        {
          courseId = childCourseId;
          course = CourseDbLoader.Default.getInstance().loadById(courseId);
        }
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException( e.getMessage(), e.getCause() );
    }

    // Title and course id are read after any switch to the child course, so both describe the same
    // course.
    String courseName = course.getTitle();
    String courseIdStr =  course.getCourseId();

    // Without a set user or a host name there is no branding to consult and the plain title is
    // returned.
    if( ! Id.UNSET_ID.equals( userId ) && ! StringUtil.isEmpty( hostName ) ){
      Branding currentBrand =  ContextCachingLoader.loadBrandingByHostAndUserId( hostName, userId );
      PortalBranding.CourseNameUsageType courseNameType = currentBrand.getCourseNameUsage();
      if (courseNameType == PortalBranding.CourseNameUsageType.COURSEID) {
        return courseIdStr;
      } else if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAME) {
        return courseName;
      } else if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAMEANDID
              || courseNameType == PortalBranding.CourseNameUsageType.COURSEIDANDNAME) {
        // preferCourseId only affects the two mixed name types; COURSEID and COURSENAME return
        // earlier.
        if(preferCourseId) return courseIdStr;
        // HTML output escapes both parts because they are inserted into markup; title attribute
        // output is plain text and left unescaped here.
        if(!titleAttr) {
          if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAMEANDID) {
            // Example: title "A&B", id "C1" gives <span class="courseName">A&amp;B</span> <span
            // class="courseId">C1</span>.
            return "<span class=\"courseName\">" + escapeHtml( courseName ) + "</span> <span class=\"courseId\">"
                    + escapeHtml( courseIdStr ) + "</span>";
          } else {
            return "<span class=\"courseId\">" + escapeHtml( courseIdStr ) + "</span> <span class=\"courseName\">"
                    + escapeHtml( courseName ) + "</span>";
          }
        } else {
          if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAMEANDID) {
            // Example: title "Biology", id "BIO101" gives "Biology BIO101".
            return courseName + " " + courseIdStr;
          } else {
            return courseIdStr + " " + courseName;
          }
        }
      } else {
        // Any name type not handled above is rejected rather than falling back to the title.
        throw new RuntimeException("Unsupported CourseNameUsageType: " + courseNameType);
      }
    }
    return courseName;
  }

  /**
   * Escapes the five HTML-special characters; null stays null. Example: <a href='x'> becomes &lt;a
   * href=&#39;x&#39;&gt;.
   */
  private static String escapeHtml( String text )
  {
    if ( text == null )
    {
      return null;
    }
    // Capacity is the input length, a lower bound since escapes only lengthen the text.
    StringBuilder sb = new StringBuilder( text.length() );
    for ( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      switch ( c )
      {
        case '&': sb.append( "&amp;" ); break;
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }

  /**
   * Returns stylesheet URLs in cascade order, so later entries override earlier ones: shared, RTL
   * shared, theme, theme RTL, high contrast or palette, custom brand, course theme.
   */
  public static List<String> getCssUrls(final HttpServletRequest request, final User user,
          final Course course, final Group group, boolean isHighContrast, boolean isR2L) {
    try {
      // Work runs in a privileged block; any checked exception comes out as
      // PrivilegedActionException and is rethrown unchecked below.
      return AccessController.doPrivileged((PrivilegedExceptionAction<List<String>>) () -> {
        List<String> cssFiles = new ArrayList<>();
        cssFiles.add(BrandingUtil.COMMON_SHARED_CSS);

        if (isR2L) {
          cssFiles.add(BrandingUtil.COMMON_SHARED_RTL_CSS);
        }

        String hostName = request.getServerName();
        // Anonymous requests resolve branding with the unset Id.
        Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId( hostName , user != null ? user.getId() : Id.UNSET_ID);

        Theme theme = ThemeManagerFactory.getInstance().getThemeByThemeId(brand.getThemeId());
        ThemeType themeType = null;
        // Theme type stays null when the theme has no valid type id, which also disables course
        // themes below.
        if (Id.isValidPkId( theme.getThemeTypeId())) {
          themeType =  ThemeTypeManagerFactory.getInstance().getThemeTypeById(theme.getThemeTypeId());
        }

        // expose the current theme to the request
        request.setAttribute("currentTheme",theme);
        ColorPalette palette = null;
        // A group's UI style takes precedence over the brand's palette; the brand palette is only
        // a fallback.
        if (group != null) {
          String groupStyle = GroupSpaceUtil.getUIStyle(group);
          if (StringUtil.notEmpty( groupStyle )) {
            palette = ColorPaletteManagerFactory.getInstance().getColorPaletteByExtRef(groupStyle);
          }
        }
        if (palette == null && brand.getColorPaletteId() != null) {
          palette = ColorPaletteManagerFactory.getInstance().getColorPaletteByColorPaletteId(brand.getColorPaletteId());
        }

        CourseTheme courseTheme = null;
        if ( null != course  && CourseThemeUtil.isCourseThemeSysEnabled() && themeType != null ) {
          courseTheme = CourseThemeManager.Factory.getInstance().getThemeForCourse( course );
        }

        cssFiles.add(theme.getCssLocation());
        if (isR2L) {
          cssFiles.add(theme.getRtlCssLocation());
        }
        if(isHighContrast){
          // A transient default palette with ext ref "highContrast" is built just to resolve its
          // stylesheet location for this theme type.
          ColorPalette highContrastPalette = new ColorPalette();
          highContrastPalette.setIsDefault(true);
          highContrastPalette.setExtRef("highContrast");
          cssFiles.add(ColorPaletteManagerFactory.getInstance().getCssLocation(highContrastPalette, themeType));
        }

        // High contrast replaces the palette stylesheet rather than layering on top of it.
        if (!isHighContrast && palette != null) {
          cssFiles.add(ColorPaletteManagerFactory.getInstance().getCssLocation(palette, themeType));
        }

        // Called directly, since this block is already privileged.
        String customBrandCssLocation = doGetCustomBrandCssUrl();
        if (StringUtil.notEmpty(customBrandCssLocation)) {
          cssFiles.add(customBrandCssLocation);
        }

        // Course themes are skipped in high contrast mode, and the context attribute is only set
        // when the theme is applied.
        if (!isHighContrast && null != courseTheme) {
          ContextManagerFactory.getInstance().getContext().setAttribute( BRANDING_UTIL_COURSE_THEME, courseTheme );
          cssFiles.add(CourseThemeUtil.getCssFullPath(courseTheme.getCssPath()));
          if (isR2L) {
            cssFiles.add(CourseThemeUtil.getCssFullPath_rtl(courseTheme.getCssPath()));
          }
        }

        return cssFiles;
      });
    } catch (PrivilegedActionException e) {
      // Unwraps the checked exception thrown inside the privileged block.
      throw new RuntimeException( e.getException());
    }
  }

  /**
   * Gets a pair of custom theme URLs (for use in app navigation).
   *
   * @return custom theme URLs in the NameValue object, with the CSS file location
   * in "name" and the app-nav CSS file location in "value"
   */
  public static NameValue getAppNavCssUrl() {
      try {
          return AccessController.doPrivileged((PrivilegedExceptionAction<NameValue>) () -> {
              // Uses the current context's host and user rather than a request.
              Context ctx = ContextManagerFactory.getInstance().getContext();
              User user = ctx.getUser();
              Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId(ctx.getHostName() , user != null ? user.getId() : Id.UNSET_ID);
              Theme theme = ThemeManagerFactory.getInstance().getThemeByThemeId(brand.getThemeId());
              String themeCssLocation = theme.getCssLocation();
              // app_nav.css is resolved relative to the theme's base location.
              String appNavCssLocation = ResourceUtil.normalizeResourceLocation(theme.getBaseLocation(), CSS_FILE_APP_NAV);

              return  new NameValue(themeCssLocation, appNavCssLocation);
          });
      } catch (PrivilegedActionException e) {
          throw new RuntimeException( e.getException());
      }

  }

  /**
   * Privileged wrapper around doGetCustomBrandCssUrl.
   */
  public static String getCustomBrandCssUrl() {
      try {
          return AccessController.doPrivileged((PrivilegedExceptionAction<String>) BrandingUtil::doGetCustomBrandCssUrl);
      } catch (PrivilegedActionException e) {
          throw new RuntimeException( e.getException());
      }
  }

  /**
   * Returns null when the brand has no brand.css or the file system lookup fails.
   */
  private static String doGetCustomBrandCssUrl() {
    try {
      Context context = ContextManagerFactory.getInstance().getContext();
      User user = context.getUser();
      Branding brand = ContextCachingLoader.loadBrandingByHostAndUserId( context.getHostName(), user != null ? user.getId() : Id.UNSET_ID);

      FileManager bMgr = FileSystemServiceFactory.getInstance().getFileManager( Branding.DATA_TYPE );
      File brandDirectory = bMgr.getRootDirectory(brand.getId());
      // Existence is checked in the local root directory, while the URL below points at the web
      // root.
      boolean brandCustomizationsExist = new File(brandDirectory, CSS_FILE_BRAND).exists();
      if (!brandCustomizationsExist) {
        return null;
      }

      // The last-updated time as a query value changes the URL whenever the brand is updated, so
      // cached copies are refetched.
      return bMgr.getWebRootDirectory( brand.getId() ) + CSS_FILE_BRAND + "?ts=" + brand.getLastUpdated().getTimeInMillis();

    } catch (FileSystemException e) {
      LogServiceFactory.getInstance().logError(e.getMessage(),e);
      return null;
    }
  }

  public static void deleteBrandingResource(Id portalBrandingId, String resource) throws PersistenceException {
    // Removes from the document store first, then the local copy; an exception from the store
    // leaves the local file in place.
    ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager().removeResource( "",portalBrandingId.toExternalString(),resource,portalBrandingId);
    deleteLocalFile( portalBrandingId.toExternalString(), resource );
  }
  public static void deleteThemeDirectory(String extRef, Id id) throws PersistenceException {
    // Themes live under the "themes" type keyed by ext ref; the null resource removes the whole
    // folder.
    ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager().removeResource( "themes" ,extRef,null,id);
    deleteLocalFolder(  "themes", extRef );
  }
  public static void deleteColorPaletteDirectory(String extRef, Id id) throws PersistenceException {
    ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager().removeResource( "colorpalettes", extRef, null, id);
    deleteLocalFolder( "colorpalettes", extRef );
  }


  /**
   * A missing local file is not an error.
   */
  public static void deleteLocalFile(String customType, String extRef) {
    BrandingFileManager bMgr = (BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager( Branding.DATA_TYPE );
    File localFile = bMgr.getLocalFile(customType, extRef);
    if(localFile.exists()) {
        FileUtil.delete(localFile);
    }
  }

  /**
   * Folder removal goes through the same local file lookup as single files.
   */
  public static void deleteLocalFolder(String customType, String extRef) {
    deleteLocalFile(customType, extRef);
  }
}
