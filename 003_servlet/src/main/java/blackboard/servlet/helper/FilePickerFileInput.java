/*
 * Holds the raw input for one attachment, kept apart from the other attachments' input, mostly as
 * strings that are stored unchecked and left null when nothing was supplied. Setters and getters
 * pass values straight through, with two exceptions. getNewLocalFile turns the stored temp path
 * into a File only when that file exists on disk. getSpecialActionEnum parses the stored action
 * string into a FilePickerRequestHelper.SpecialAction only when it is read.
 */
package blackboard.servlet.helper;

import blackboard.data.BbFile;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;

/**
 * Data structure to hold input for a single file.
 * A map of these can be kept so we can keep the input data separate for each of our attachments, since they
 * will come in on different parameter names. 
 * 
 * These fields will be left null if there was no input for them, so the data
 * is validated and parsed later.
 * Remember that this is only meant to be a storage class.
 */
public class FilePickerFileInput 
{
    private FilePickerRequestHelper.AttachmentType _attachmentType;
    private String _newCsFileLocation;
    private String _newCsFileUrl;
    private String _newCsFileMetadata;
    private String _newCsFileMetadataSynchronized;
    private String _newCsFileMetadataFormat;
    private String _newLocalFileName;
    private String _linkTitle;
    private String _specialActionStr;
    /**
     * Kept as unparsed EmbedOptionsInput;
     * EmbedOptionsFactory.generateEmbedOptions(EmbedOptionsInput) later turns it into
     * EmbedOptions, so bad values such as a non-numeric width only show up there.
     */
    private EmbedOptionsInput _embedOptions;
    private String _attachmentIdExternalString;
    /**
     * A primitive, so it reads false until setAttachmentMarkedForRemoval is called.
     */
    private boolean _isAttachmentMarkedForRemoval;
    private BbFile _newCloudFile;
    /**
     * Has no plain getter; it is read only through getNewLocalFile, which checks it against the
     * file system.
     */
    private String _localFileTempPath;

    public void setAttachmentType(FilePickerRequestHelper.AttachmentType attachmentType)
    {
    	_attachmentType = attachmentType;
    }
    
    public void setNewCsFileLocation(String newCsFileLocation) 
    {
        _newCsFileLocation = newCsFileLocation;
    }
    
    public void setNewCloudFile(BbFile newCloudFile)
    {
    	_newCloudFile = newCloudFile;
    }

    public void setNewCsFileUrl(String newCsFileUrl) 
    {
        _newCsFileUrl = newCsFileUrl;
    }

    public void setNewCsFileMetadata(String newCsFileMetadata)
    {
    	_newCsFileMetadata = newCsFileMetadata;
    }
    
    public void setNewCsFileMetadataSynchronized(String newCsFileMetadataSynchronized) 
    {
        _newCsFileMetadataSynchronized = newCsFileMetadataSynchronized;
    }
    
    public void setNewCsFileMetadataFormat(String newCsFileMetadataFormat) 
    {
        _newCsFileMetadataFormat = newCsFileMetadataFormat;
    }
    
    public void setNewLocalFileName(String newLocalFileName)
    {
        _newLocalFileName = newLocalFileName;
    }

    public void setLinkTitle(String linkTitle) 
    {
        _linkTitle = linkTitle;
    }

    public void setSpecialActionStr(String specialActionStr) 
    {
        _specialActionStr = specialActionStr;
    }
    
    public void setAttachmentIdExternalString(String attachmentIdExternalString)
    {
    	_attachmentIdExternalString = attachmentIdExternalString;
    }
    
    public void setAttachmentMarkedForRemoval(boolean isAttachmentMarkedForRemoval)
    {
    	_isAttachmentMarkedForRemoval = isAttachmentMarkedForRemoval;
    }
    
    public void setLocalFileTempPath(String localFileTempPath)
    {
    	_localFileTempPath = localFileTempPath;
    }
    
    public FilePickerRequestHelper.AttachmentType getAttachmentType()
    {
    	return _attachmentType;
    }

    public String getNewCsFileLocation() 
    {
        return _newCsFileLocation;
    }

    public String getNewCsFileUrl()
    {
        return _newCsFileUrl;
    }

    public String getNewCsFileMetadata()
    {
    	return _newCsFileMetadata;
    }
    
    public String getNewCsFileMetadataSynchronized()
    {
        return _newCsFileMetadataSynchronized;
    }

    public String getNewCsFileMetadataFormat() 
    {
        return _newCsFileMetadataFormat;
    }
    
    public BbFile getNewCloudFile() 
    {
        return _newCloudFile;
    }

    public File getNewLocalFile()
    {
    	File file = null;
    	// A null or empty path returns null without touching the file system.
    	if (StringUtil.notEmpty(_localFileTempPath)){
	        file = new File(_localFileTempPath);
	        // A path that is set but whose file is gone also gives null, so callers see the same
	        // result for "no local upload" and "temp file missing".
	        if(!FileUtil.exists(file))
	        {
	        	file = null;
	        }
    	}
    	return file;
    }

    public String getNewLocalFileName()
    {
        return _newLocalFileName;
    }
    
    public String getLinkTitle()
    {
        return _linkTitle;
    }

    public FilePickerRequestHelper.SpecialAction getSpecialActionEnum()
    {
        FilePickerRequestHelper.SpecialAction action = null;
        // Null or empty gives null. Otherwise valueOf needs the exact, case-sensitive constant
        // name and throws IllegalArgumentException for any other string, so a bad value fails when
        // it is read here, not when it was set.
        if(StringUtil.notEmpty(_specialActionStr))
        {
            action = FilePickerRequestHelper.SpecialAction.valueOf(_specialActionStr);
        }
        return action;
    }

    /**
     * Writes the same field as setSpecialActionStr, so whichever of the two is called last decides
     * the action.
     */
    public void setSpecialAction(String specialActionStr) 
    {
        _specialActionStr = specialActionStr;
    }
    
    public void setEmbedOptions(EmbedOptionsInput embedOptions)
    {
    	_embedOptions = embedOptions;
    }

    public EmbedOptionsInput getEmbedOptions()
    {
        return _embedOptions;
    }
    
    public String getAttachmentIdExternalString()
    {
    	return _attachmentIdExternalString;
    }
    
    //this doesn't have an alternative string version because it's a boolean which can't be null
    public boolean getIsAttachmentMarkedForRemoval()
    {
    	return _isAttachmentMarkedForRemoval;
    }
}
