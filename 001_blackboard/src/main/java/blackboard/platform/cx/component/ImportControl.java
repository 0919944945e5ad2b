package blackboard.platform.cx.component;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Per-import context handed to content importers: site identity, the target course and the
 * old-to-new Id mapping for one import run.
 */
public interface ImportControl
{
  public String getPackageSiteId();
  
  public String getDestinationSiteId();
  
  public Id getDestinationCourseId();

  public boolean isRestore();
  
  /**
   * Whether or not structure should be imported or not. 
   */
  public boolean isStructureImport();
  
  /**
   * Generates an Id to be used during import
   * 
   * @param dt  the DataType of the object an Id is being requested for
   * @param sourcePackageSiteId  the packageSiteId of the system from which the content came
   * @return the generated Id
   */
  public Id generateId(DataType dt, String sourcePackageSiteId);
  
  /**
   * Looks up a new Id when given ann old Id as encoded in package 
   * 
   * @param oldId
   * @return the newId if one exists or null if it doesn't
   */
  public Id lookupIdMapping(Id oldId);

  /**
   * Allows importer to register an id as it propagates through import thread
   * 
   * @param oldId
   * @param newId
   */
  public void registerIdMapping(Id oldId, Id newId);

  /**
   * Convenience method to convert text and add resources
   * 
   * @param text
   *            unformatted text
   * @param baseDir
   *            base path that files should be pulled in from
   * 
   * @return formmated text
   */
  public FormattedText importVTBEText(FormattedText text, String baseDir);
  
  /**
   * Mechanism to provide logging of import information. Utilizes a note to
   * allow for better linking object information, attachments and source
   * information back to its original import.
   */
  public CxComponentLogger getLogger();
  
  /**
   * Retrieves the next GenericPackageEntry based on the resource type specified.
   * 
   * @param resourceType to search for
   */
  public GenericPackageEntry getNextPackageEntryForResourceType(String resourceType);
}
