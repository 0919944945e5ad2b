package blackboard.platform;

import blackboard.data.user.User;

import java.io.File;

/**
 * Interface that should be implemented to export the data of a given user
 * for GDPR requests. Implementations are registered under the EXTENSION_POINT.
 */
public interface GdprExporter
{
  /**
   * Key under which implementations are registered.
   */
  static final String EXTENSION_POINT = "blackboard.platform.gdprExporter";
  /**
   * File name suffixes that separate search results from exported data in the CSV output.
   */
  static final String OUTPUT_CSV_SUFFIX_SEARCH = "_search.csv";
  static final String OUTPUT_CSV_SUFFIX_EXPORT = "_export.csv";
  
  /**
   * Perform any functions necessary in order to export the given user's data.
   * @param usr - user being exported
   * @param outputFile - file the export is written to
   * @exception GdprExportException if there was an error
   */
  public void execute(User usr, File outputFile) throws GdprExportException;
}
