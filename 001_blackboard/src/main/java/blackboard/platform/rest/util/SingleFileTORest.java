package blackboard.platform.rest.util;

import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.rest.documentation.SelfDocumenting;
import blackboard.platform.rest.file.CoreUploadedFileInfoTORest;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.annotations.VisibleForTesting;

/**
 * Unknown JSON properties are ignored on read, so clients may send fields this class does not map
 * without failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SingleFileTORest extends CoreUploadedFileInfoTORest {

    private String _permanentUrl;
    private String _permanentFileId;
    private String _existingFileReference;
    private IDocumentManager.DuplicateFileHandling _duplicateFileHandling;
    /**
     * Set only through setTempFileId; on its own it is enough to make isNewAttachment true when no
     * existing reference is given.
     */
    private String _tempFileId = null;


    public SingleFileTORest () {}

    public SingleFileTORest(String permanentUrl) {
        this._permanentUrl = permanentUrl;
    }

    /**
     * The file name is wrapped in RawText and passed to the parent; a null fileName still produces
     * a RawText wrapper.
     */
    public SingleFileTORest(String permanentUrl, String fileName, String existingFileReference) {
        super(new RawText(fileName));
        this._permanentUrl = permanentUrl;
        this._existingFileReference = existingFileReference;
    }

    /**
     * Sets the RawText obj for the temporary file location
     */
    public void setFileLocation(RawText fileLocation){
        this.internalSetFileLocation(fileLocation);
    }
    /**
     * Gets the file's unique identifier.  For attachments added to blackboard core (document manager).
     *
     * @return the file identifier
     */
    public String getPermanentFileId() {
        return _permanentFileId;
    }

    /**
     * Sets the file's unique identifier.  For attachments added to blackboard core (document manager).
     *
     * @param permanentFileId the file's identifier
     */
    public void setPermanentFileId(String permanentFileId) {
        _permanentFileId = permanentFileId;
    }
    /**
     * Returns whether this is a new file to attach: it has a file location and name, or a temp file id,
     * and does not refer to an existing file.
     *
     * @return true, if this is a new file.  not a file that has already been added or an existing file reference.
     */
    @JsonIgnore
    public boolean isNewAttachment() {
        // An existing file reference always wins: any non-empty reference makes this false, even
        // with a location, name or temp id present. Otherwise it needs both location and name, or
        // a temp id alone.
        return (( RawText.notEmpty(_fileLocation) &&  RawText.notEmpty(_fileName) ) || StringUtil.notEmpty(_tempFileId)) && StringUtil.isEmpty(_existingFileReference);
    }

    /**
     * Gets the temp file unique identifier that was created when the file was uploaded
     *
     * @return tempFileId
     */
    @JsonIgnore
    public String getTempFileId() {
        return _tempFileId;
    }

    /**
     * Sets the temp file identifier.
     *
     * @param tempFileId the temp file identifier
     */
    public void setTempFileId(String tempFileId) {
        _tempFileId = tempFileId;
    }

    /**
     * Gets the existing file id reference
     *
     * @return the file id reference
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getExistingFileReference() {
        return _existingFileReference;
    }

    /**
     * Sets the Existing/referred file location.
     *
     * @param existingFileReference the file id reference
     */
    public void setExistingFileReference(String existingFileReference) {
        _existingFileReference = existingFileReference;
    }

    /**
     * Gets the file's unique url location for attachments added to blackboard core (document manager)
     *
     * @return the permanent file location url
     */
    public String getPermanentUrl() {
        return _permanentUrl;
    }

    /**
     * Sets the file's name to display in blackboard
     */
    public void setFileName(RawText fileName) {
        this.internalSetFileName(fileName);
    }

    /**
     * Never returns null: an unset handling falls back to DEFAULT_DUPLICATE_HANDLING, so callers
     * need no null check.
     */
    public IDocumentManager.DuplicateFileHandling retrieveDuplicateFileHandling() {
        return (_duplicateFileHandling == null) ? IDocumentManager.DuplicateFileHandling.DEFAULT_DUPLICATE_HANDLING : _duplicateFileHandling;
    }

    public void setDuplicateFileHandling(IDocumentManager.DuplicateFileHandling duplicateFileHandling) {
        this._duplicateFileHandling = duplicateFileHandling;
    }
    /**
     * Hidden from JSON and returns the raw field, which may be null; production code should use
     * retrieveDuplicateFileHandling.
     */
    @JsonIgnore
    @VisibleForTesting
    public IDocumentManager.DuplicateFileHandling getDuplicateFileHandling() {
        return _duplicateFileHandling;
    }

    /**
     * Always true here, so this file type always requires the media data (mime type and media
     * flag).
     */
    @Override
    public boolean areMediaFileDataRequired() {
        return true;
    }

    /**
     * Gets the mime type of the file.
     *
     * @return the Mime type
     */
    @Override
    public String getMimeType() {
        return super.getMimeType();
    }

    /**
     * Indicates if this file is a media file or not.
     */
    @Override
    public Boolean getIsMedia() {
        return super.getIsMedia();
    }

    /**
     * Fills this instance in place and returns it, so the sample replaces any values already set.
     * The intention must not be null, or unboxing throws.
     */
    @Override
    public SelfDocumenting getSampleObject(String sampleType, Integer intention) {
        if (SelfDocumenting.SampleObjectIntention.OUTPUT.getValue() == intention.intValue()) {
            _permanentUrl = "/bbcswebdav/pid-5927-dt-content-rid-3401_1/xid-3401_1";
            _fileName = new RawText("hello.html");
            _existingFileReference = "_3_1";
            _isMedia = true;
            _mimeType = "text/html";
            // The "full" sample type only changes the mime type from text/html to image/png; all
            // other OUTPUT fields stay the same.
            if("full".equals(sampleType)) {
                _mimeType = "image/png";
            }
        } else if (SelfDocumenting.SampleObjectIntention.INPUT.getValue() == intention.intValue()) {
            _fileLocation = new RawText("BB%3FBB_mn5p8Cwks2IxZIum3YfMgBk09lCq%2B0Keot1ny4Hl%2BaJ/WDZu7KMttvwhMb2V2Z33WI6Hu0IcXs7oT18taYXIANl6icAYFNuPi38RhvbQRx8Vs8qIHUYBBubidazhB0ZmOa7hMTzJPBc%3D");
            _fileName = new RawText("hello.html");
            // Only the INPUT sample sets the duplicate handling; OUTPUT samples leave it as it
            // was.
            _duplicateFileHandling = IDocumentManager.DuplicateFileHandling.Rename;
        }
        return this;
    }

}
