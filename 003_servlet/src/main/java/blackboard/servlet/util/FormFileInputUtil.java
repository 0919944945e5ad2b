package blackboard.servlet.util;

/**
 * Names of the form fields that the file picker writes for each attached file.
 */
public final class FormFileInputUtil
{
  /** Suffix of the field holding the content system path of each picked file. */
  public static final String FILE_PATH_SUFFIX = "_CSFile";

  private FormFileInputUtil()
  {
  }

  /**
   * @param baseElementName the picker's base element name
   * @return the name of the field holding the content system path of each picked file
   */
  public static String getFilePathParameterName(String baseElementName)
  {
    // E.g. base "attachment" gives "attachment_CSFile".
    return baseElementName + FILE_PATH_SUFFIX;
  }
}
