package blackboard.servlet.helper;

import blackboard.data.BbFile;
import blackboard.servlet.data.ngui.EmbedOptions;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Interface used to get file attachment information out of an object.
 * 
 * All of the methods that have "index" in the signatures allow you to access a specific
 * attachment. The maximum value you can use for index is the (number of attachments -1)
 * which can be retrieved from getAttachmentCount(). It's index based so the first item is 0. 
 */
public interface FilePickerHelper 
{
	  /**
	   * Sets the valid index range, 0 to count minus 1, for every indexed method below.
	   */
	  public int getAttachmentCount();
	  
	  public FilePickerRequestHelper.AttachmentType getAttachmentType(int index);
	  
	  public String getNewCsFileLocation(int index);

	  public String getNewCsFileUrl(int index);
	  
	  public String getNewCsFileMetadata(int index);

	  public String getNewCsFileMetadataSynchronized(int index);

	  public String getNewCsFileMetadataFormat(int index);
	  
	  public File getNewLocalFile(int index);
	  
	  public BbFile getNewCloudFile(int index);
	  public String getNewLocalFileName(int index);
	  
	  public String getLinkTitle(int index);
	  
	  public FilePickerRequestHelper.SpecialAction getSpecialAction(int index);

	  /**
	   * Returns the parsed options, not the raw EmbedOptionsInput strings.
	   */
	  public EmbedOptions getEmbedOptions(int index);
	  
	  public String getAttachmentIdExternalString(int index);
	  
	  public boolean isAttachmentMarkedForRemoval(int index);
	  
	  /**
	   * If the attachment data is sent from a target folder, use this method to get the file location.
	   */
	  public String getTargetFolder();
	  /**
	   * Both checks are separate from the count, since a mix of local and cloud attachments is
	   * possible.
	   */
	  public boolean hasLocalFileAttachments();
	  public boolean hasCloudFileAttachments();

	  /**
	   * Determine if any of the requested cloud attachments were filtered.
	   * @return True if any cloud files were filtered
	   */
	  default boolean anyCloudFilesFiltered()
	  {
	    return false;
	  }

	  /**
	   * Return a list of all of the cloud files marked for filtering.
	   * @return A list of all of the cloud files marked for filtering
	   */
	  default List<String> getCloudFileAttachmentsNeedingFiltering()
	  {
	    return Collections.emptyList();
	  }
}
