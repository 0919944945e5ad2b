package blackboard.platform.user;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.registry.UserRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.UserRegistryEntryManager;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.UserFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.platform.social.profile.ProfileProvider;
import blackboard.platform.social.profile.ProfileProviderFactory;
import blackboard.platform.spreview.StudentPreviewManager;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class MyPlacesUtil
{

  /** AVATAR_IMAGE_NAME is the name (without an extension) for the user avatar image file. */
  public static final String AVATAR_IMAGE_NAME = "avatar.image";

  private static final String IMAGE_MIME_PREFIX = "image";

  public enum AvatarType
  {
    @Deprecated
    none,
    system,
    user;
  };

  public static final String MY_PLACES_SETTINGS_KEY = "myplaces.settings";
  public static final String SYS_AVATAR_TYPE_KEY = "system_avatar_setting.type";
  public static final String SYS_AVATAR_IMAGE_DIR_KEY = "system_avatar_setting.image_dir";

  public static final String SEPARATOR = "=";
  public static final String DELIMITER = ",";

  public static final String DEFAULT_AVATAR_IMG = "/images/ci/ng/default_profile_avatar.svg";
  public static final String PREVIEW_STUDENT_AVATAR_IMG = "/images/ci/ng/preview_student_profile_avatar.svg";

  public enum LinkVisibilitySetting
  {
    SHOW_MY_COURSES("my_courses"), SHOW_MY_ORGS("my_organizations"), SHOW_MY_BOOKMARKS("cms_bookmarks"),;

    private final String _userDataKey;

    LinkVisibilitySetting(String userDataKey)
    {
      _userDataKey = userDataKey;
    }

    public String getKey()
    {
      return _userDataKey;
    }
  }

  public enum Setting
  {
    COURSES_CUTOFF("courses_cutoff"), ORGS_CUTOFF("orgs_cutoff"), AVATAR_SHOW_SYSDEF("avatar_show_sysdef"), AVATAR_SHOW_USER("avatar_show_user"),;

    private final String _userDataKey;

    Setting(String userDataKey)
    {
      _userDataKey = userDataKey;
    }

    public String getKey()
    {
      return _userDataKey;
    }
  }

  /**
   * Saves the user settings to a String, then inserts them to the User Data Service
   * 
   * @param links
   *          - The settings for the a user
   */
  public static void saveMyPlacesUserData(Map<String, Object> links)
  {

    StringBuilder linksUserData = new StringBuilder();

    // Each entry is written as key=value followed by a trailing comma, so two entries give
    // "a=1,b=2,". Keys or values that contain "=" or "," are not escaped and will parse back
    // differently.
    Iterator<Map.Entry<String, Object>> it = links.entrySet().iterator();
    Map.Entry<String, Object> entry;
    while (it.hasNext())
    {
      entry = it.next();
      linksUserData.append(entry.getKey());
      linksUserData.append(SEPARATOR);
      linksUserData.append(entry.getValue());
      linksUserData.append(DELIMITER);
    }
    // An empty map builds an empty string, and nothing is written, so any stored settings are left
    // as they were rather than cleared.
    if (StringUtil.notEmpty(linksUserData.toString()))
    {
      boolean saved = UserDataServiceFactory.getInstance().setStringIgnoreError(MY_PLACES_SETTINGS_KEY, linksUserData.toString(),
          UserDataService.Scope.PERMANENT);
      // The save call reports failure as false instead of throwing, so it is turned into an
      // unchecked exception here and the caller cannot miss it.
      if (!saved)
      {
        throw new PersistenceRuntimeException("Failed to save MyPlace user data.");
      }
    }
  }

  public static Map<String, String> getMyPlacesUserData()
  {
    return getMyPlacesUserData(null);
  }

  /**
   * Retrieves the user settings from the User Data Service, the parses them and converts the resulting string into a
   * Map<String, String>
   */
  public static Map<String, String> getMyPlacesUserData(Id userId)
  {
    String myPlacesUserData = null;

    // With a user id, settings are read from that user's registry entry and cached in the request
    // context under the key plus the id. Without one, they come from the user data service for the
    // current session's user.
    if (null != userId && userId.isSet())
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      String key = MY_PLACES_SETTINGS_KEY + userId.toExternalString();
      myPlacesUserData = (String) ctx.getAttribute(key);
      if (myPlacesUserData == null)
      {
        try
        {
          myPlacesUserData = UserRegistryUtil.getString(userId, MY_PLACES_SETTINGS_KEY, null);
        }
        catch (Exception e)
        {
          // fall through
        }

        if (myPlacesUserData == null)
        {
          // An empty string is cached instead of null, so a user with no stored settings does not
          // hit the registry again within the same context.
          myPlacesUserData = "";
        }
        // cache the settings in the current context
        ctx.setAttribute(key, myPlacesUserData);
      }
    }
    else
    {
      UserDataService userDataService = UserDataServiceFactory.getInstance();
      myPlacesUserData = userDataService.getString(MY_PLACES_SETTINGS_KEY, UserDataService.Scope.PERMANENT, null);
    }

    Map<String, String> userSettingsMap = new HashMap<String, String>();

    // Defaults go in first so parsed entries overwrite them, and keys that are absent from the
    // stored string still return a value.
    initializeMap(userSettingsMap);
    if (StringUtil.notEmpty(myPlacesUserData))
    {
      StringTokenizer tokenizer = new StringTokenizer(myPlacesUserData, DELIMITER, false);

      while (tokenizer.hasMoreTokens())
      {
        String keyValueString = tokenizer.nextToken();

        int separatorIndex = keyValueString.indexOf(SEPARATOR);

        // Only tokens with a non-empty key and a non-empty value are kept. "a=" and "=b" are
        // dropped, so an empty stored cutoff keeps its "" default. In "a=b=c" the split is at the
        // first "=", giving key "a" and value "b=c".
        if (separatorIndex > 0 && separatorIndex < keyValueString.length() - 1)
        {
          userSettingsMap.put(keyValueString.substring(0, separatorIndex), keyValueString.substring(separatorIndex + 1));
        }
      }
    }

    return userSettingsMap;
  }

  /**
   * Initializes the map of the LinkVisibilitySettings and settings, putting the links in as true, the cutoffs as empty
   * and the avatar settings as false by default
   * 
   * @param linksMap
   *          - The Map that will be initialized
   */
  private static void initializeMap(Map<String, String> linksMap)
  {
    for (LinkVisibilitySetting link : LinkVisibilitySetting.values())
    {
      // Link settings default to "true", the cutoffs to "", and both avatar flags to "false".
      linksMap.put(link.getKey(), String.valueOf(Boolean.TRUE));
    }
    
    linksMap.put(Setting.COURSES_CUTOFF.getKey(), "");
    linksMap.put(Setting.ORGS_CUTOFF.getKey(), "");
    linksMap.put(Setting.AVATAR_SHOW_SYSDEF.getKey(), String.valueOf(Boolean.FALSE));
    linksMap.put(Setting.AVATAR_SHOW_USER.getKey(), String.valueOf(Boolean.FALSE));
  }

  /**
   * For a given AvatarType and user id, it will obtain the actual avatar image file resource.
   * 
   * @param type
   * @param userId
   * @return The avatar image file resource, or the default image if the file can not be found.
   * @throws FileSystemException
   *           if an error occurs loading the local avatar image.
   */
  public static String getAvatarImage(AvatarType type, Id userId) throws FileSystemException
  {
    User user = null;
    try
    {
      // If loading fails, user stays null and the overload below returns the default image.
      user = UserDbLoader.Default.getInstance().loadById(userId);
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("An error occurred while loading user with id [" + userId + "].", pe);
    }
    return getAvatarImage(type, user);
  }

  /**
   * For a given AvatarType and user, it will obtain the actual avatar image file resource.
   * 
   * @param type
   * @param user
   * @return The avatar image file resource, or the default image if the file can not be found.
   * @throws FileSystemException
   */
  public static String getAvatarImage(AvatarType type, User user) throws FileSystemException
  {
    String imageFileName = DEFAULT_AVATAR_IMG;

    if (user != null)
    {
      Id userId = user.getId();
      ProfileProvider profileProvider = ProfileProviderFactory.getInstance();
      boolean profileProviderAvailable = false;

      try
      {
        // Ask PP if profile and avatar management is available
        profileProviderAvailable = profileProvider.isAvailableForUser(user);

        /**
         * If so, get a full avatar URL. If the avatar URL is not in that format, use the default image
         */
        imageFileName = profileProviderAvailable ? profileProvider.getAvatarUrl(user) : null;
        // A provider value that is not a full URL is replaced with the default. Because that value
        // is non-empty, the local fallback below is skipped.
        if (StringUtil.notEmpty(imageFileName) && !UrlUtil.isFullUrl(imageFileName))
        {
          imageFileName = DEFAULT_AVATAR_IMG;
        }
      }
      catch (Throwable th)
      {
        // Any provider error is logged and does not propagate. profileProviderAvailable keeps
        // whatever value it had reached, so the branches below still run.
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", th);
      }

      if (profileProviderAvailable)
      {
        /**
         * If the profile provider gave no avatar image, fall back on the locally stored one
         **/
        if (StringUtil.isEmpty(imageFileName) && avatarsEnabled() && displayAvatar(userId))
        {
          imageFileName = getLocalAvatarImage(type, userId);
        }
      }
      else
      {
        if (avatarsEnabled() && displayAvatar(userId))
        {
          imageFileName = getLocalAvatarImage(type, userId);
        }
      }
    }

    // Null or empty results collapse to the default image.
    return StringUtil.valueOf(imageFileName, DEFAULT_AVATAR_IMG);
  }

  /**
   * For a given user id, it will obtain the actual avatar image file resource based on the system avatar type.
   * 
   * @param userId
   * @return The avatar image file resource, or the default image if the file can not be found.
   * @throws FileSystemException
   */
  public static String getAvatarImage(Id userId) throws FileSystemException
  {
    return getAvatarImage(getAvatarType(), userId);
  }

  public static String getUniversalAvatarImage(User user)
  {
    // If no user file manager is registered, the default image is returned.
    UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
    if (uMgr == null)
    {
      return DEFAULT_AVATAR_IMG;
    }

    return uMgr.getWebAvatarURL(user);
  }

  public static String getUniversalAvatarImage(Id userId)
  {
    UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
    if (uMgr == null)
    {
      return DEFAULT_AVATAR_IMG;
    }

    return uMgr.getWebAvatarURL(userId);
  }

  /**
   * For the given user, it will obtain the actual avatar image file resource based on the system avatar type.
   * 
   * @param user
   * @return The avatar image file resource, or the default image if the file can not be found.
   * @throws FileSystemException
   */
  public static String getAvatarImage(User user) throws FileSystemException
  {
    return getAvatarImage(getAvatarType(), user);
  }

  public static String getLocalAvatarImage(AvatarType type, Id userId) throws FileSystemException
  {
    String imageFileName = DEFAULT_AVATAR_IMG;
    try
    {
      try
      {
        ResourceFile avatar = ContentSystemServiceExFactory.getInstance().getAvatarDocumentManager().loadAvatarFile(type, userId);
        // Stored locations carry an "/internal" segment, which is removed to form the returned
        // path.
        imageFileName = StringUtil.replace(avatar.getLocation(), "/internal", "");
      }
      catch (KeyNotFoundException knf)
      {
        // KeyNotFoundException means there is no stored avatar document. The code then falls back
        // to the filestore directory, and after that to the default or the preview image.
        boolean userUploaded = type.equals(AvatarType.user);
        UserFileManager uMgr = (UserFileManager) FileSystemServiceFactory.getInstance().getFileManager(User.DATA_TYPE);
        File imageDir = uMgr.getAvatarDirectory(userUploaded, false, userId);

        /* Avatars may still be in the system and user filestore from a previous installation. */
        /* After migration they will be picked up in 'loadAvatarFile' above. */
        if (!hasMigrationCompleted() && imageDir.exists())
        {
          String[] list = imageDir.list();
          // The first name listed is used. Its order depends on the file system. list() returns
          // null for a path that is not a directory.
          if (list.length > 0)
          {
            imageFileName = uMgr.getWebAvatarDirectory(userUploaded, false, userId) + list[0];
          }
        }

        /*
         * If the resulting image file name is the Default and the current user is a preview user, get the Preview
         * Default Avatar Image instead
         */
        if (imageFileName.equals(DEFAULT_AVATAR_IMG) && StudentPreviewManager.Factory.getInstance().isPreviewUser(userId))
        {
          imageFileName = PREVIEW_STUDENT_AVATAR_IMG;
        }
      }

      return imageFileName;
    }
    catch (PersistenceException pe)
    {
      // Persistence errors are rethrown as the FileSystemException that callers declare.
      throw new FileSystemException(pe);
    }
  }

  public static MyPlacesUtil.AvatarType getAvatarType()
  {
    // The type defaults to user when the registry has no value or holds a name that matches no
    // AvatarType constant. The match is case-sensitive.
    AvatarType type = AvatarType.user;

    String typeEntry = SystemRegistryUtil.getPersistentString(SYS_AVATAR_TYPE_KEY, null);

    try
    {
      if (typeEntry != null)
      {
        type = AvatarType.valueOf(typeEntry);
      }
    }
    catch (IllegalArgumentException ia)
    {
      // Ignore, avatar type is user
    }

    return type;
  }

  public static boolean userUsingSystemAvatar(Id userId)
  {
    Map<String, String> userData = MyPlacesUtil.getMyPlacesUserData(userId);
    // If the AVATAR_SHOW_SYSDEF key is missing from the map, get returns null and the equals call
    // throws. initializeMap always puts this key, so getMyPlacesUserData prevents that.
    return getAvatarType().equals(AvatarType.system) && userData.get(Setting.AVATAR_SHOW_SYSDEF.getKey()).equals(String.valueOf(Boolean.TRUE));
  }

  public static boolean userUsingUploadedAvatar(Id userId)
  {
    Map<String, String> userData = MyPlacesUtil.getMyPlacesUserData(userId);
    return getAvatarType().equals(AvatarType.user) && userData.get(Setting.AVATAR_SHOW_USER.getKey()).equals(String.valueOf(Boolean.TRUE));
  }

  /**
   * Avatars are always enabled.
   * 
   * @return always true
   */
  public static boolean avatarsEnabled()
  {
    return true;
  }

  /**
   * In the Ultra experience, we display the users avatar regardless, otherwise it is dependent on their settings.
   * 
   * @param userId
   * @return
   */
  private static boolean displayAvatar(Id userId)
  {
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
    {
      return true;
    }

    // The user's own flags are consulted only outside the Ultra UI.
    return userUsingSystemAvatar(userId) || userUsingUploadedAvatar(userId);
  }

  public static boolean hideLocalAvatarControls()
  {
    User userInContext = ContextManagerFactory.getInstance().getContext().getUser();

    boolean hide = false;
    try
    {
      // Ask PP if profile and avatar management is available
      hide = ProfileProviderFactory.getInstance().isAvailableForUser(userInContext);
    }
    catch (Throwable th)
    {
      ExceptionUtil.checkForThreadDeath(th);
      LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", th);
    }

    return hide;
  }

  /***
   * Makes sure the user's my places setting in the user registry has the user avatar enabled.
   * 
   * @param userId
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static void ensureUserRegistrySetting(Id userId) throws PersistenceException, ValidationException
  {
    UserRegistryEntry regEntry = UserRegistryEntryManager.loadByUserIdAndKey(userId, MY_PLACES_SETTINGS_KEY);
    // Match strings include the trailing delimiter, so "avatar_show_user=true," cannot match part
    // of a longer value.
    String avatarShowUser = Setting.AVATAR_SHOW_USER.getKey()+"=";
    String avatarShowUserTrue = avatarShowUser + Boolean.TRUE.toString() + ",";
    String avatarShowUserFalse = avatarShowUser + Boolean.FALSE.toString() + ",";
    String avatarShowUserNoValue = avatarShowUser + ",";
    Boolean userRegistryEntryUpdated = false;
    if (regEntry == null)
    {
      StringBuilder sb = new StringBuilder();
      // When there is no registry entry yet, the current settings or their defaults are serialized
      // and the user flag is forced to true.
      Map<String, String> userSettings = MyPlacesUtil.getMyPlacesUserData(userId);

      for (Map.Entry<String, String> entry : userSettings.entrySet())
      {
        sb.append(entry.getKey() + SEPARATOR + entry.getValue() + DELIMITER);
      }

      regEntry = new UserRegistryEntry();
      regEntry.setUserId(userId);
      regEntry.setKey(MY_PLACES_SETTINGS_KEY);
      regEntry.setIsRequired(true);

      // Enable the user avatar by default.
      regEntry.setValue(sb.toString().replace(avatarShowUserFalse,avatarShowUserTrue));

      UserRegistryEntryManager.save(regEntry);
      userRegistryEntryUpdated = true;
    }
    else
    {
      String regEntryValue = null;
      regEntryValue = regEntry.getValue();
      // An entry is rewritten only if it lacks "avatar_show_user=true,". A false or empty value is
      // replaced. An entry with no avatar_show_user key at all is saved unchanged.
      if (!regEntryValue.contains(avatarShowUserTrue))
      {
        regEntryValue = regEntryValue.replace(avatarShowUserFalse, avatarShowUserTrue);
        regEntryValue = regEntryValue.replace(avatarShowUserNoValue, avatarShowUserTrue);
        regEntry.setValue(regEntryValue);
        UserRegistryEntryManager.save(regEntry);
        userRegistryEntryUpdated = true;
      }
    }

    // Keep the settings cached in the context in sync with the registry.
    if (userRegistryEntryUpdated)
    {
      // The context cache uses the same key as getMyPlacesUserData. Without this write, later
      // reads in the same context would return stale settings.
      ContextManagerFactory.getInstance().getContext().setAttribute(MyPlacesUtil.MY_PLACES_SETTINGS_KEY + userId.toExternalString(), regEntry.getValue());
    }
  }
  
  /**
   * MIGRATION: Whether or not the avatar migration has been completed (Internal Method)
   *  
   */
  public static boolean hasMigrationCompleted()
  {
    
    return SystemRegistryUtil.getBoolean("avatar.migration.key", false);

  }
  
  /**
   * MIGRATION: To mark the avatar migration as completed (Internal Method)
   *  
   */
  public static void setMigrationCompleted()
  {    
    SystemRegistryUtil.setBoolean("avatar.migration.key", true);
  }  
  
  /**
   * Generates the user Id by stripping the user fragment from the path
   * @param pathFragment
   * @return
   */
  public static Id generateUserId(String pathFragment)
  {
    try
    {
      // check if string starts with user
      pathFragment = StringUtil.replaceFirst(pathFragment, "user", "");
      // check if string starts with _ (path separator)
      if(pathFragment.startsWith("_"))
      {
        pathFragment = pathFragment.substring(1);
      }
      return Id.generateId(User.DATA_TYPE, StringUtil.trim(pathFragment));
    }
    catch (PersistenceException pe)
    {
      // An unparsable fragment yields UNSET_ID rather than an exception.
      return Id.UNSET_ID;
    }
  }
  
  /**
   * Looks in the directory 'src' for the first avatar image file.
   * Returns the avatar image file, or null if one can't be located.
   * 
   * @param src
   * @return
   */
  public static File findAvatarImageFile(File src)
  {
    if(src == null)
    {
      return null;
    }
    
    // Filter out mac specific files and anything that is not an image
    File [] files = src.listFiles((dir, name) -> {
      // The name filter excludes the macOS ".DS_Store" file and any file whose MIME type does not
      // start with "image".
      return !StringUtil.isEqualIgnoreCase(".DS_Store", name) && ContentSystemServiceExFactory.getInstance().getMimeType(name).startsWith(IMAGE_MIME_PREFIX);
    });
    

    // This returns null when nothing matches or when src cannot be listed.
    return (files == null || files.length == 0) ? null : files[0];
  }
  
}
