package blackboard.platform.filesystem.manager;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UrlUtil;

import java.io.File;
import java.util.Calendar;

/**
 * The UserFileManager will create and return a File object to all the directories within the User folder.
 */
public class UserFileManager extends AbstractFileManager
{
  private static final String ROOT_LOCATION = "/internal";

  public static final String AVATAR_FOLDER = "avatar";

  /**
   * Retrieves the top level avatar directory. Can be for system or custom uploaded avatars. The name of the root directory is converted to the internal
   * name.
   * 
   * @param userUploaded
   *          true if the user custom uploads an avatar image, otherwise false (i.e. using the standard system avatars)
   * @param defaultInitLoc
   *          true if system uses default location, otherwise false (if system has a relocated avatar directory)
   * @param userId
   *          the user Id
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  @Deprecated
  public File getAvatarDirectory(boolean userUploaded, boolean defaultInitLoc, Id userId) throws FileSystemException
  {
    String strAvatarDir = getWebAvatarDirectory(userUploaded, defaultInitLoc, userId);
    // The relative avatar web path is resolved against the VI data directory. This variant has no
    // per-user digit subfolders.
    return new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), strAvatarDir);
  }

  /**
   * utility method to return a string of the avatar directory that can be used as a URL
   * 
   * @param userUploaded
   *          true if the user custom uploads an avatar image, otherwise false (i.e. using the standard system avatars)
   * @param defaultInitLoc
   *          true if system uses default location, otherwise false (if system has a relocated avatar directory)
   * @param userId
   * @return
   */
  public String getAvatarLocation(boolean userUploaded, boolean defaultInitLoc, Id userId)
  {
    String strAvatarDir = getWebAvatarDirectory(userUploaded, defaultInitLoc, userId, true);
    String location = null;
    // if it starts with /avatar, the avatar folder is already part of the path
    if (strAvatarDir.startsWith("/" + AVATAR_FOLDER))
    {
      location = ResourceUtil.normalizeResourceLocation(ROOT_LOCATION, strAvatarDir);
    }
    else
    {
      location = ResourceUtil.normalizeResourceLocation(ROOT_LOCATION, AVATAR_FOLDER, strAvatarDir);
    }

    return location;
  }

  /**
   * Takes the last five digits of the user id and converts them into sub-folders x/x/x/x/x
   * 
   * @param userId
   * @return format: x/x/x/x/x, or "" if the id is not a valid pk id
   */
  protected String calculateSubFolders(Id userId)
  {
    // Anything that is not a valid primary key id, including null, gets no subfolders at all.
    if (!Id.isValidPkId(userId))
    {
      return "";
    }
    // Example: key 1234567 gives "3/4/5/6/7", and key 12 gives "0/0/0/1/2". Only the last five
    // digits are used, so keys that share them share folders.
    long pkId = ((PkId) userId).getKey();

    StringBuilder sb = new StringBuilder();
    // 5th digit from the right
    sb.append((pkId % 100000) / 10000);
    sb.append('/');
    // 4th digit
    sb.append((pkId % 10000) / 1000);
    sb.append('/');
    // 3rd digit
    sb.append((pkId % 1000) / 100);
    sb.append('/');
    // 2nd digit
    sb.append((pkId % 100) / 10);
    sb.append('/');
    // last digit
    sb.append(pkId % 10);
    return sb.toString();
  }

  /**
   * Gets the location of avatar directory <br>
   * <br>
   * 
   * System images: <br>
   * user<b>DEFAULT</b> - example: user_DEFAULT.png, user_M.png, user_F.png <br>
   * system<b>DEFAULT</b> - example: system_DEFAULT.png <br>
   * <br>
   * path example: /avatar/system/user/userDEFAULT/ will return: /avatar/system/ and user uploaded: another folder after /avatar/ will contain their user
   * files and thumbails, not the overridden images. <br>
   * 
   * @param userUploaded
   *          true if the user custom uploads an avatar image, otherwise false (i.e. using the standard system avatars)
   * @param defaultInitLoc
   *          true if system uses default location, otherwise false (if system has a relocated avatar directory)
   * @param userId
   *          the user id
   * 
   * @return
   */
  @Deprecated
  public String getWebAvatarDirectory(boolean userUploaded, boolean defaultInitLoc, Id userId)
  {
    return getWebAvatarDirectory(userUploaded, defaultInitLoc, userId, false);
  }

  private String getWebAvatarDirectory(boolean userUploaded, boolean defaultInitLoc, Id userId, boolean includeSubFolders)
  {
    String strAvatarDir;
    if (!userUploaded)
    {
      String imageDir = null;
      try
      {
        // A failed registry lookup is logged rather than thrown, and the default system folder is
        // used instead.
        imageDir = SystemRegistryUtil.getString("system_avatar_setting.image_dir", null);
      }
      catch (Exception e)
      {
        String errorMessage = "Exception occured while retrieving system registry entry with key: " + "system_avatar_setting.image_dir";
        LogServiceFactory.getInstance().logError(errorMessage, e);
      }

      // The registry directory is used only when the system is relocated (defaultInitLoc false)
      // and the key is present. Separators are normalised to '/' and a leading '/' is added.
      if (!defaultInitLoc && imageDir != null)
      {
        strAvatarDir = imageDir.replace(File.separatorChar, '/');

        if (!strAvatarDir.startsWith(String.valueOf('/')))
        {
          strAvatarDir = '/' + strAvatarDir;
        }
      }
      else
      {
        strAvatarDir = "/" + AVATAR_FOLDER + "/system/";
      }
    }
    else
    {
      strAvatarDir = "/" + AVATAR_FOLDER + "/custom/";
    }

    if (includeSubFolders)
    {
      //bb_bb50/avatar/custom/0/0/0/0/1/user1/
      strAvatarDir = strAvatarDir + calculateSubFolders(userId) + '/';
    }

    // With a null userId no user folder is appended, and the result stays at the avatar type
    // directory.
    if (userId != null)
    {
      strAvatarDir = strAvatarDir + "user" + userId.toExternalString() + '/';
    }

    return strAvatarDir;
  }

  /**
   * Returns the /avatar/user/&lt;userId&gt; domain relative URL.
   * 
   * The URL is up to the user to prepend the context. It will return a default image avatar in case the user id is not valid.
   * 
   * @param userId
   * The User id of the person to look up their avatar. 
   */
  public String getWebAvatarURL(Id userId)
  {
    return getWebAvatarURL(null, userId);
  }

  /**
   * Appends the last time the user was modified to avoid caching issues.
   * 
   * The context part of the url needs to be provided.
   */
  public String getWebAvatarURL(User u)
  {
    return getWebAvatarURL(u, null);
  }

  /**
   * Returns the avatar URL for the user object or user id. If neither a user nor a valid user id is given a default image avatar will be returned. <br>
   * <br>
   * For a user object the modified date (or the created date) is appended as a timestamp.
   * 
   * @param u
   *          null if userId is not null
   * @param userId
   *          null if u is not null
   */
  private String getWebAvatarURL(User u, Id userId)
  {
    // Reached by getWebAvatarURL(Id) with a null User, and by getWebAvatarURL(User) with a null
    // Id. A non-null User is always accepted, even if its own id is not a valid key.
    if (u == null && !Id.isValidPkId(userId))
    {
      return "/images/ci/ng/default_profile_avatar.svg";
    }

    // The User's id takes precedence over the id parameter.
    userId = u == null ? userId : u.getId();

    String webUri = "/" + AVATAR_FOLDER + "/user/" + userId.toExternalString();
    if (u != null)
    {
      // the modified date can be null, so fall back to the created date
      Calendar cal = u.getModifiedDate() == null ? u.getCreatedDate() : u.getModifiedDate();
      if (cal != null)
      {
        // The timestamp changes whenever the user is modified, which gives a new URL so clients do
        // not reuse a cached image.
        String queryParams = String.format("ts=%d", cal.getTimeInMillis());
        webUri = UrlUtil.appendQueryParamStringToUrl(webUri, queryParams);
      }
    }

    return webUri;
  }

}
