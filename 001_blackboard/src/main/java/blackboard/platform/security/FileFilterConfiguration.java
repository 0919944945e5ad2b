package blackboard.platform.security;

import java.util.List;

/**
 * Upload filtering rules keyed by mime type and file extension. Each kind has a permitted list and
 * a filtered list, which are checked through separate methods.
 */
public interface FileFilterConfiguration
{
  /**
   * tells whether the passed in mime-type matches any of the permitted mime-types
   *
   * @param mimeType - the mime-type to check (e.g. 'image/jpeg')
   * @return true if it matches one of the permitted mime-types
   */
  public boolean isUploadPermittedMimeType(String mimeType);

  /**
   * tells whether the passed in mime-type matches any of the blacklist mime-types
   *
   * @param mimeType - the mime-type to check (e.g. 'image/jpeg')
   * @return true if it matches any of the blacklist mime-types
   */
  public boolean isFilteredMimeType(String mimeType);

  /**
   * The mime types that the isFilteredMimeType check matches against.
   */
  public List<String> filteredMimeTypes();

  /**
   * tells whether the passed in file type matches any of the permitted file types
   *
   * @param fileType - the file type to check (e.g. 'jpg')
   * @return true if it matches one of the permitted file types
   */
  public boolean isUploadPermittedFileType(String fileType);

  /**
   * tells whether the passed in file type matches any of the blacklisted file types
   *
   * @param fileType - the file type to check (e.g. 'jpg')
   * @return true if it matches one of the blacklisted file types
   */
  public boolean isFilteredFileType(String fileType);

  /**
   * Returns the matching safe mime type for unsafe mime types. If no
   * match is found, the unsafe mime type is returned
   * @param unsafeMimeType - the unsafe mime type to use to determine a safe mime type
   * @return the matching safe mime type, if found. Else, the unsafe mime type
   */
  public String getMappedMimeTypeForMimeType(String unsafeMimeType);
  
  /**
   * Returns the matching safe mime type for unsafe file types. If no
   * match is found, the unsafe file type is returned
   * @param unsafeFileType - the unsafe file type to use to determine a safe mime type
   * @return the matching safe mime type, if found. Else, the unsafe file type
   */
  public String getMappedMimeTypeForFileType(String unsafeFileType);
}
