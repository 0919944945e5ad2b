package blackboard.data.registry;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.util.StringUtil;

public class SystemRegistryUtil
{

    public static final String KEY_TRACKING_IND = "tracking_ind";
    public static final String KEY_INSTITUTION_REPORT_STATS = "institution_report_stats";

    public enum SystemInfoRegistryKey {
      release_number,
      temp_release_number,
      bbcms_build_version,
      library_version,
      sysadmin_email_designate,
      from_dmarc_override,
      from_dummy_address,
      bitbucket_address,
      email_debug,
      smtpserver_auth_required,
      smtpserver_hostname,
      smtpserver_connection_type,
      smtpserver_port,
      smtpserver_username,
      smtpserver_password
    }

  /**
  * Gets value as a boolean.  If the value is "true" or "y" (ignoring case), the result is true.
  * The default is returned ONLY if the key was not found in the system registry.
  */
  public static boolean getBoolean(String keyname, boolean defaultboolvalue)
  {
      // The persistent value is read with a null default so that a missing key can be told apart
      // from a stored value.
      String result = getPersistentString(keyname, null);

      if(null == result)
      {
          // the key wasn't found in the system registry at all; this is the default value
          return defaultboolvalue;
      }

      // Anything other than "true" or "y", including an empty string, reads as false rather than
      // as the default.
      if("true".equalsIgnoreCase(result) || "y".equalsIgnoreCase(result))
      {
          return true;
      }

      return false;
  }

  /**
  * Sets the boolean in the registry.
  */
  public static void setBoolean(String keyname, boolean boolvalue)
  {
      // Stored as "true" or "false", which getBoolean reads back the same way.
      String strboolvalue = Boolean.valueOf(boolvalue).toString();

      setString(keyname, strboolvalue);

      return;
  }

  /**
  * Gets value as a string if set; otherwise returns the default value.
  */
  public static String getString(String keyname, String defaultvalue)
  {
      return getString(keyname, defaultvalue, StringSource.Value);
  }
  
  /**
   * Like {@link #getString(String, String)}, but returns the long value
   * of the entry if one is set, falling back to the regular value otherwise.
   * This method should be used in conjunction with
   * {@link #setVarLengthString(String, String)}.
   */
  public static String getVarLengthString(String keyname, String defaultvalue) {
    return getString(keyname, defaultvalue, StringSource.VarLengthValue);
  }
  
  /**
  * Gets the persistent value as a string if set; otherwise returns the default value.
  * Use getRawString() if the persistent value is not needed.
  */
  public static String getPersistentString(String keyname, String defaultvalue)
  {
      return getString(keyname, defaultvalue, StringSource.PersistentValue);
  }
  
  /**
 * Gets the raw value as a string if set; otherwise returns the default value.
 */
  public static String getRawString(String keyname, String defaultvalue)
  {
      return getString(keyname, defaultvalue, StringSource.RawValue);
  }
  
  /**
   * This encapsulates common logic for getString, getRawString, getPersistentString, etc.
   */
  private static String getString(String keyname, String defaultvalue, StringSource stringSource)
  {
      // A null or empty key never reaches the registry and yields the default.
      if(StringUtil.isEmpty(keyname))
      {
          return defaultvalue;
      }

      try
      {

          SystemRegistryEntry sre = getEntryByKey(keyname);
          if(sre == null)
          {
              // The key was not found; return the default.
              return defaultvalue;
          }

          String result;
          switch (stringSource) {
          case PersistentValue:
            result = sre.getPersistentValue();
            break;
          case RawValue:
            result = sre.getRawValue();
            break;
          case Value:
            result = sre.getValue();
            break;
          case VarLengthValue:
            // Falls back to the regular value when no long value was saved, for example when the
            // string was 255 characters or fewer.
            result = sre.getLongValue();
            if (result == null) {
              result = sre.getValue();
            }
            break;
          // Unreachable with the current enum constants; kept to satisfy the switch.
          default:
            result = defaultvalue;
            break;
          }

          return result;
      }
      catch(Exception e)
      {
          // Checked persistence errors are rethrown unchecked, so callers only see a default for a
          // missing key, never for a failed load.
          throw new NestedRuntimeException(e);
      }
  }
  
  private static enum StringSource {
    PersistentValue, RawValue, Value, VarLengthValue
  }

  /**
  * Sets the specified registry value as a string.
  */
  public static void setString(String keyname, String strvalue)
  {
    updateRegistryKey(keyname, strvalue, false);
  }
  
  /**
   * Like {@link #setString(String, String)}, but values longer than 255
   * characters are additionally saved as the long value of the entry.
   */
  public static void setVarLengthString(String keyname, String strvalue) {
    updateRegistryKey(keyname, strvalue, true);
  }
  
  /**
   * Inserts or updates a registry key for the given key name.
   */
  private static void updateRegistryKey(String keyname, String targetvalue, boolean useLongIfRequired) {
    
    boolean inserting = false;
    // 255 is the length limit past which the long value is also written, e.g. 256 characters set
    // both value and long value.
    boolean valueTooLong = (targetvalue != null && targetvalue.length() > 255);
    try {
      SystemRegistryEntry sre = getEntryByKey(keyname);
      if (sre == null) {
        inserting = true;
        // A new entry gets no long value unless the branch below adds it.
        sre = new SystemRegistryEntry(keyname, targetvalue);
      } else {
        sre.setValue(targetvalue);
      }
      
      if (useLongIfRequired) {
        sre.setLongValue(valueTooLong ? targetvalue : null);
      }
      
      SystemRegistryEntryDbPersister.Default.getInstance().persist(sre);
    }
    catch(Exception e) {
      // Only a failed insert is retried; a failed update is rethrown directly.
      if (inserting) {
        // The insert may have failed because the entry already exists; retry as an update.
        try {
          // Reads the database directly, since the loader used above returned nothing for this
          // key.
          SystemRegistryEntry sre = getEntryByKeyFromDb(keyname);
          if (sre != null) {
            sre.setValue(targetvalue);
            if (useLongIfRequired) {
              sre.setLongValue(valueTooLong ? targetvalue : null);
            }
            SystemRegistryEntryDbPersister.Default.getInstance().persist(sre);
            return;
          }
        } catch(Exception e2) {
          // Fall through and rethrow the original exception
        }
        
      }
      // If the retry finds no entry or fails itself, the original exception is what gets thrown.
      throw new NestedRuntimeException(e);
    }
  }

  private static SystemRegistryEntry getEntryByKey(String keyname)
    throws PersistenceException
  {
    // Returns null rather than throwing when the key is absent, which the callers rely on to
    // detect inserts.
    return SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyNoException(keyname);
  }
  
  private static SystemRegistryEntry getEntryByKeyFromDb(String keyname)
      throws PersistenceException
    {
      try {
        return SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyFromDb(keyname);
      }
      catch (KeyNotFoundException kne) {
        // A missing key is reported as null to match getEntryByKey.
        return null;
      }
    }
  
}
