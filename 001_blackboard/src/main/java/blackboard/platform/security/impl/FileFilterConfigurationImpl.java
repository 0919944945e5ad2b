package blackboard.platform.security.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.FileFilterConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of {@link FileFilterConfiguration}.
 * See documentation for that interface for more details.
 * 
 */
public class FileFilterConfigurationImpl implements FileFilterConfiguration
{
  /**
   * File type keys are stored with a leading period, for example ".pdf".
   */
  private static final String PERIOD = ".";

  private static final String DENY_ALL_KEY = "deny.all";
  private static final String ALLOW_ALL_KEY = "allow.all";
  private static final String FILTER_ALL_KEY = "filter.all";
  private static final String DENY = "deny";
  private static final String ALLOW = "allow";
  private static final String FILTER = "filter";

  private static final String DEFAULT_MIME_TYPE_KEY = "default.mime-type";
  private static final String ALL_SUFFIX = ".all";
  private static final String DEFAULT_PREFIX = "default.";
  private static final String MAP_PREFIX = "map.";

  /**
   * This enum identifies the default filtering policy (the catch-all)
   * for files that aren't explicitly dealt with in the property file
   * as denied, allowed, or filtered. 
   * <ul>
   * <li>DENY means that unknown types aren't uploaded</li>
   * <li>FILTER means that unknown types are allowed but filtered</li>
   * <li>ALLOW means that unknown types are allowed (and not filtered)</li>
   * </ul>
   */
  private static enum DefaultFilter
  {
    DENY, ALLOW, FILTER
  };

  /**
   * Lowercase file types and MIME types that should not be uploaded
   */
  private final Set<String> _deniedTypes = new HashSet<String>();
  /**
   * Lowercase file types and MIME types that should be uploaded without 
   * being filtered
   */
  private final Set<String> _allowedTypes = new HashSet<String>();
  /**
   * Lowercase file types and MIME types that should be uploaded, but
   * which should be filtered
   */
  private final Set<String> _filteredTypes = new HashSet<String>();
  
  /**
   * Map<String, String> of lowercase keys and values defining mappings 
   * from file types to MIME types
   */
  private final Map<String,String> _mappedTypes = new HashMap<String,String>();

  /**
   * Determines the default processing of file types not explicitly
   * configured, see {@link DefaultFilter} for more information.
   */
  private final DefaultFilter _default;

  /**
   * The default MIME type to use for files of unknown type
   */
  private final String _defaultMimeType;
  
  /** 
   * Indicates whether or not to filter unsupported files
   */
  private final boolean _filteringEnabled;


  /**
   * Constructor
   * 
   * @param properties
   *          The {@link Properties} for the configuration. Keys of various
   *          kinds are recognized and handled. Other keys are treated as
   *          per-type rules. These keys tend to represent file extensions and
   *          thus have a period at their beginning (like ".pdf"). Keys are all
   *          converted to lowercase.
   */
  public FileFilterConfigurationImpl(Properties properties)
  {
    // Grab the default MIME type
    _defaultMimeType = properties.getProperty(DEFAULT_MIME_TYPE_KEY);
    
    // Is the default-default DENY?
    boolean denyAll = properties.containsKey(DENY_ALL_KEY)
        && Boolean.valueOf(properties.getProperty(DENY_ALL_KEY));

    // Is the default-default ALLOW?
    boolean allowAll = properties.containsKey(ALLOW_ALL_KEY)
        && Boolean.valueOf(properties.getProperty(ALLOW_ALL_KEY));
    
    // Is the default FILTER?
    boolean filterAll = properties.containsKey(FILTER_ALL_KEY)
        && Boolean.valueOf(properties.getProperty(FILTER_ALL_KEY));

    // Explicitly deny and allow rules will be processed later
    // This rule only applies to file types with no explicitly flagged rules
    if (allowAll)
    {
      // The default is to allow anything...
      _default = DefaultFilter.ALLOW;
    } else if (filterAll)
    {
      // Otherwise the default is to filter
      _default = DefaultFilter.FILTER;
    } else if (denyAll)
    {
      // It's explicitly not allowed to just allow anything...
      _default = DefaultFilter.DENY;
    } else
    {
      // Default default default here is to treat this as "filter"
      _default = DefaultFilter.FILTER;
    }

    /* Now process per-extension rules
       Iterate over the property entries and parse them
    */
    // Process each key/value pair
    for (Map.Entry<Object, Object> entry : properties.entrySet())
    {
      // Determine the key and value of this property entry, both being lowercase
      String key = ((String) entry.getKey()).toLowerCase().trim();
      // Values are lowercased so "DENY" and "deny" count as the same rule.
      String value = ((String) entry.getValue()).toLowerCase().trim();

      // Prefix checks come before rule parsing, so "map." and "default." keys and "*.all" keys
      // never become type rules.
      if (key.startsWith(MAP_PREFIX))
      {
        // This is a map entry - add it to the mapped types
        // Strip off the map prefix
        _mappedTypes.put(key.substring(MAP_PREFIX.length()), value);
      } else if (key.startsWith(DEFAULT_PREFIX) || key.endsWith(ALL_SUFFIX))
      {
        // Ignore this, we're not concerned with it at this point
        continue;
      } else
      {
        // Determine what sort of rule this is:
        
        if (DENY.equals(value))
        {
          // Add this to the denied types
          _deniedTypes.add(key);
        } 
        
        else if (ALLOW.equals(value))
        {
          // Add this to the allowed types
          _allowedTypes.add(key);
        } 
        
        else if (FILTER.equals(value))
        {
          // Add this to the filtered types
          _filteredTypes.add(key);
        } 
        
        else
        {
          // Don't know what to do with this value - reject it.
          throw new IllegalArgumentException(key + "=" + value);
        }
      }
    }
    
    // Filtering defaults to on when the setting is missing or cannot be read.
    boolean filteringEnabled;
    
    // Determine whether filtering is enabled
    ConfigurationService cs = ConfigurationServiceFactory.getInstance();
    // Any failure to read the setting leaves filtering enabled rather than stopping construction.
    try
    {
      // Grab the setting, default to true
      filteringEnabled = Boolean.valueOf(cs.getBbProperty("bbconfig.fileupload.enable.xss", "true"));
    }
    
    catch (Exception e)
    {
      // This should never happen, but ensure that the default is filtering
      filteringEnabled = Boolean.TRUE;
    }
    
    _filteringEnabled = filteringEnabled;
    
    // Validate the overall configuration
    validate();
  }

  
  /**
   * Validates the overall configuration, checking for sanity
   * Currently just makes sure that types are sorted properly
   */
  private void validate()
  {
    // Log an error for each type that is both allowed and denied or filtered,
    // or both denied and filtered
    
    Log log = LogServiceFactory.getInstance();
    
    // Overlapping rules are only logged, not rejected; lookups then resolve them by the precedence
    // in isUploadPermitted and isFiltered.
    Set<String> intersection = new HashSet<String>(_deniedTypes);
    intersection.retainAll(_allowedTypes);
    
    if (!intersection.isEmpty())
    {
      log.logError("File filter misconfiguration: the following types are both denied and allowed\n" + intersection);
    }
    
    intersection = new HashSet<String>(_deniedTypes);
    intersection.retainAll(_filteredTypes);
    
    if (!intersection.isEmpty())
    {
      log.logError("File filter misconfiguration: the following types are both denied and filtered\n" + intersection);
    }
    
    intersection = new HashSet<String>(_allowedTypes);
    intersection.retainAll(_filteredTypes);
    
    if (!intersection.isEmpty())
    {
      log.logError("File filter misconfiguration: the following types are both allowed and filtered\n" + intersection);
    }
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#getMappedMimeTypeForFileType(String)
   */
  public String getMappedMimeTypeForFileType(String fileType)
  {
    // A null default falls back to the configured default MIME type for unmapped file types.
    return getMappedType(getNormalizedFileType(fileType), null);
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#getMappedMimeTypeForMimeType(String)
   */
  public String getMappedMimeTypeForMimeType(String mimeType)
  {
    // An unmapped MIME type maps to itself, e.g. "text/plain" stays "text/plain".
    return getMappedType(mimeType, mimeType);
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#isUploadPermittedFileType(String)
   */
  public boolean isUploadPermittedFileType(String fileType)
  {
    return isUploadPermitted(getNormalizedFileType(fileType));
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#isUploadPermittedMimeType(String)
   */
  public boolean isUploadPermittedMimeType(String mimeType)
  {
    return isUploadPermitted(mimeType);
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#isFilteredFileType(String)
   */
  public boolean isFilteredFileType(String fileType)
  {
    return isFiltered(getNormalizedFileType(fileType));
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#isFilteredMimeType(String)
   */
  public boolean isFilteredMimeType(String mimeType)
  {
    return isFiltered(mimeType);
  }


  /**
   * @see blackboard.platform.security.FileFilterConfiguration#filteredMimeTypes()
   */
  public List<String> filteredMimeTypes()
  {
    // Only entries containing "/" count as MIME types; extension rules such as ".html" are left
    // out.
    return _filteredTypes
              .stream()
              .filter( s -> s.contains("/") )
              .collect( Collectors.toList() );
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append("Default Mime-Type for files of unknown type = " + _defaultMimeType).append("\n");
    sb.append("Default processing rule = " + _default.name()).append("\n");
    
    sb.append("Allowed types = ").append("\n");
    for (String type : _allowedTypes)
    {
      sb.append("\t" + type + "\n");
    }

    sb.append("Denied types = ").append("\n");
    for (String type : _deniedTypes)
    {
      sb.append("\t" + type + "\n");
    }

    sb.append("Filtered types = ").append("\n");
    for (String type : _filteredTypes)
    {
      sb.append("\t" + type + "\n");
    }

    sb.append("Mapped types = ").append("\n");
    for (Map.Entry<String, String> entry : _mappedTypes.entrySet())
    {
      sb.append("\t" + entry.getKey() + " : " + entry.getValue() + "\n");
    }
    
    return sb.toString();
  }
  
  
  /**
   * Ensures that the given type is lowercase and begins with a period.
   * 
   * @param fileType
   *          The file type to normalize
   * @return The given file type normalized
   */
  private String getNormalizedFileType(String fileType)
  {
    // Null passes through so callers treat it as an unknown type.
    if (fileType == null)
    {
      return null;
    }

    // Trim whitespace
    fileType = fileType.trim();

    // Make sure it starts with "."
    // (in case the client code omits the period)
    if (!fileType.startsWith(PERIOD))
    {
      // For example " PDF" becomes ".PDF" here and then ".pdf".
      fileType = PERIOD + fileType;
    }

    // Return the normalized file type
    return fileType.toLowerCase();
  }


  /**
   * Gets the mapping of a file type to a MIME type using the 
   * map in the property file.
   * 
   * @param type
   *          File type or MIME type. If a file type, it must
   *          begin with a period (".")
   * @param defaultType
   *          If there is no match, this type is returned. If this value is null
   *          the {@code _defaultMimeType} field is returned instead.
   * @return The mapped MIME type
   */
  private String getMappedType(String type, String defaultType)
  {
    // Keys in the map were lowercased at load, so the lookup lowercases too.
    String output = (type == null) ? null : _mappedTypes.get(type.toLowerCase());
    return (output == null) ? ((defaultType == null) ? _defaultMimeType : defaultType) : output;
  }


  /**
   * (helper method) Will an uploaded file of the given file type
   * or with the given MIME type be permitted?
   * @param type String representing either a file type or a MIME type
   *             - If a file type, it must begin with a period (".")
   */
  private boolean isUploadPermitted(String type)
  {
    // An unknown type is permitted unless the catch-all policy is DENY.
    if (type == null)
    {
      return _default != DefaultFilter.DENY;
    }
    
    // Rules are stored lowercase; e.g. ".PDF" matches a ".pdf" rule.
    type = type.toLowerCase();
    
    // Denied types take precedence, so check that first
    
    return 
        !_deniedTypes.contains(type) && 
        (_default != DefaultFilter.DENY || _allowedTypes.contains(type) || _filteredTypes.contains(type));
  }


  /**
   * (helper method) Will an uploaded file of the given file type
   * or with the given MIME type be filtered?
   * @param type String representing either a file type or a MIME type
   *             - If a file type, it must begin with a period (".")
   */
  private boolean isFiltered(String type)
  {    
    // If filtering is disabled then everything is not filtered
    if (!_filteringEnabled)
    {
      // Checked before the permission test, so a denied type returns false here instead of
      // throwing.
      return false;
    }
    
    // If this file was denied, then getting this request doesn't
    // make any sense, throw an exception
    if (!isUploadPermitted(type))
    {
      // Callers must check permission first; asking about a denied type is treated as an error.
      throw new IllegalArgumentException("This type should not be uploaded: " + type);
    }
    
    // Null type indicates an unknown file/mime type...
    if (type == null)
    {
      // An unknown type is filtered only when the catch-all policy is FILTER.
      return _default == DefaultFilter.FILTER;
    }
    
    type = type.toLowerCase();
    
    // Known types are filtered unless allowed, if explicitly filtered or the catch-all policy is FILTER
    return !_allowedTypes.contains(type) && (_filteredTypes.contains(type) || _default == DefaultFilter.FILTER);
  }
}
