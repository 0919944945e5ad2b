package blackboard.platform.reporting.service;

/**
 * The S3 table export service is responsible for exporting data
 * for all of the supported data tables to Amazon S3.
 */
public interface S3TableExportService
{
  /**
   * Key under which implementations of this service are registered and looked up.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.s3TableExportService";

  /**
   * Run the S3 table export
   */
  public void runExport();
}
