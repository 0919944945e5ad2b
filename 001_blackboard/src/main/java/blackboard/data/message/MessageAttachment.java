package blackboard.data.message;

import blackboard.data.BbFile;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.persist.Id;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;

/**
 * Represents an attachment on a {@link Message}. Loading, creating, copying and
 * deleting attachments is delegated to the course's attachment persistence.
 */
public final class MessageAttachment implements Comparable<MessageAttachment> {
  /**
   * Return values of compareTo; EQUAL also decides equals, since equals delegates to compareTo.
   */
  public static final int LESSER = -1;
  public static final int EQUAL = 0;
  public static final int GREATER = 1;
  
  /** The locale specific string bundle. */
  private BbResourceBundle _bundle;

  /** The Message associated with this MessageAttachment. */
  final Message   _message;

  /** The attachment's ID. */
  private String _id;

  /** The attachment's URL. */
  private String _attachmentUrl;

  /** File representing the attachment. */
  private BbFile _file;
  
  /** Temp file object representing the attachment. */
  private BbFile _tempFile;
  
  /** The file label.*/
  private String _fileLabel;
  
  /** User defined file name of the attachment */
  private String _fileName;

  /** The physical file name of the attachment. */
  private String _attachmentFileName;
  
  /**
   * Construct a MessageAttachment for a given message.
   *
   * @param message The message associated with this MessageAttachment.
   */
  public MessageAttachment(Message message) {
    // Every persistence lookup goes through _message.getBox().getCourse(), so a null message is
    // rejected here rather than failing later.
    if (null == message) {
      throw new RuntimeException("Can't associate an attachment with a null message");
    }

    _message = message;
    // The bundle is fetched once per attachment and supplies the localized text for every
    // exception this instance throws.
    _bundle = BundleManagerFactory.getInstance().getBundle("messaging");
  }

  /**
   * Loads the attachment for a message
   * 
   * @param message
   * @return The attachment corresponding to the specified Message
   * @throws MessageLoadingException
   */
  public static MessageAttachment loadAttachment(Message message) throws MessageLoadingException {
    try {
      // The persistence is chosen per course id. Any exception, runtime ones included, is rethrown
      // with a localized message and the original kept as the cause.
      return getAttachmentPersistence(message.getBox().getCourse().getId()).loadAttachment(message);
    } catch (Exception e) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance()
          .getBundle("messaging");
      throw new MessageLoadingException(bundle.getString("message.error.attachment.load"), e);
    }
  }
  
  /**
   * Creates the attachment for a given message. Throws MessageLoadingException if the
   * attachment could not be created.
   * 
   * @param message
   * @param file The file including its reference (specified in {@link BbFile}) to the 
   * actual file on the file system
   * @param fileName The user defined file name
   * 
   * @return The new attachment
   * @throws MessageLoadingException
   */
  public static MessageAttachment createAttachment(Message message, BbFile file, String fileName) throws MessageLoadingException {
    try {
      // Same wrapping as loadAttachment: every failure becomes a MessageLoadingException carrying
      // the original as its cause.
      return getAttachmentPersistence(message.getBox().getCourse().getId()).createAttachment(message, file, fileName);
    } catch (Exception e) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance()
          .getBundle("messaging");
      throw new MessageLoadingException(bundle.getString("message.error.attachment.create"), e);
    }
  }

  /**
   * Generates a full URL to the file associated with this attachment.
   * 
   * @return the full URL to the file associated with this attachment. Returns null if no file is associated with this
   *         attachemnt.
   */
  public String getAttachmentUrl() throws MessageLoadingException {
    // The URL is computed once and cached. While no file is attached it stays null, so each later
    // call tries again.
    if (_attachmentUrl == null) {
      try {
        // getAttachedFile may itself query persistence; its failures are wrapped by the catch
        // below as well.
        if (getAttachedFile() != null) {
          _attachmentUrl = getAttachmentPersistence(_message.getBox().getCourse().getId()).getAttachmentUrl(this);
        }
      } catch (Exception e) {
        throw new MessageLoadingException(_bundle.getString("message.error.attachment.url.create"), e);
      }
    }
    return _attachmentUrl;
  }

  /**
   * Get the ID of this attachment.
   * 
   * @return The ID of this attachment.
   */
  public String getId() {
    return _id;
  }

  /**
   * Set the ID of this attachment.
   * 
   * @param id
   *          The ID of this attachment.
   */
  public void setId(String id) {
    _id = id;
  }

  /**
   * Get the physical file name for this attachment.
   * 
   * @return the physical file name for this attachment.
   */
  public String getAttachmentFileName() {
    return _attachmentFileName;
  }

  /**
   * Set the physical file name for this attachment.
   * 
   * @param attachmentFileName
   *          the physical file name for this attachment.
   */
  public void setAttachmentFileName(String attachmentFileName) {
    _attachmentFileName = attachmentFileName;
  }

  /**
   * Get the Message for which this MessageAttachment is associated.
   * 
   * @return The Message for which this MessageAttachment is associated.
   */
  public Message getMessage() {
    return _message;
  }
  
  /**
   * Returns the attached file. It is loaded from the attachment persistence on first
   * access and cached afterwards.
   */
  public BbFile getAttachedFile() {
    // Only a non-null file is cached; a null result sends every later call back to persistence.
    if (_file == null) {
      _file = getAttachmentPersistence(_message.getBox().getCourse().getId()).getAttachedFile(this);
    }
    return _file;
  }

  /**
   * Lets tests inject a file without a persistence lookup.
   */
  @VisibleForTesting
  void setAttachedFile(BbFile file) {
    _file = file;
  }
  
  /**
   * Deletes the temporary file associated with the attachment and, in relational mode,
   * the attached file as well. Only files inside the system temp directory are removed.
   * 
   * @throws Exception
   */
  public void cleanupAttachmentTempFileIfNeeded() throws Exception {
    // Only in relational mode is the attached file treated as temporary; the temp file is always
    // considered.
    if (_message.isRelationalMode()) {
      cleanupTempFile(_file);
    }
    cleanupTempFile(_tempFile);
  }
  
  /**
   * Prefers the java.io.File and falls back to the path string; with neither, or an empty path,
   * nothing is deleted.
   */
  private void cleanupTempFile(BbFile file) throws Exception {
    if (file != null) {
      if (file.getFile() != null) {
        cleanupTempFile(file.getFile());
      } else if (StringUtil.notEmpty(file.getPath())) {
        cleanupTempFile(new File(file.getPath()));
      }
    }
  }
  
  private void cleanupTempFile(File file) throws Exception {
    // Deletion is limited to files under java.io.tmpdir; anything outside it is left untouched.
    if (file != null && FileUtil.exists(file)) {
      File potentialTempDirRoot = new File(System.getProperty("java.io.tmpdir"));
      if (FileUtil.isFileInsideDirectory(potentialTempDirRoot, file)) {
        File tempPath = FileSystemServiceFactory.getInstance().getLocalTempDirectory();
        // A file sitting directly in the local temp directory or the tmpdir root is deleted alone;
        // deeper files have their containing folder removed.
        if (tempPath.equals(file.getParentFile()) || potentialTempDirRoot.equals(file.getParentFile())) {
          FileUtil.delete(file);
        } else {
          // the file lives in its own sub directory, so remove that directory as well
          FileUtilEx.deleteFolderContainingFile(file);
        }
      }
    }
  }

  /**
   * Get the label corresponding to this attachment.
   * 
   * @return The label corresponding to this attachment.
   */
  public String getFileLabel() {
    // The label is computed once and cached, including the "deleted" fallback, so a file that
    // appears later won't change it.
    if (_fileLabel == null) {
      BbFile f = getAttachedFile();
      String fLabel = _bundle.getString("message.attachment.deleted");
      
      if (f != null && f.exists()) {
        // A size of -1 shows the display filename with no size.
        if (-1L == f.getSize()) {
          fLabel = f.getDisplayFilename();
        }
        else {
          // Divides by 1000 and truncates: 2500 bytes shows "2 kb", anything under 1000 bytes
          // shows "0 kb".
          long length = storageByteSize() / 1000L; //File size shown in kb

          fLabel = f.getFilename() + " (" + String.valueOf(length) + " kb)";
        }
      }
      _fileLabel = fLabel;
    }
    return _fileLabel;
  }

  /**
   * Get the length of this attachment in bytes.
   * 
   * @return The length of this attachment file in bytes.
   */
  public long storageByteSize() {
    // A missing file counts as 0 bytes.
    return null == getAttachedFile() ? 0L : getAttachedFile().getSize();
  }

  /**
   * Copy this whole MessageAttachment information and related files to a whole other Message)
   * @param targetMessage
   * @throws MessagePersistingException
   */
  public void copyTo(Message targetMessage) throws MessagePersistingException {
    try {
      // The persistence is picked from the target message's course, not this attachment's.
      getAttachmentPersistence(targetMessage.getBox().getCourse().getId()).copyTo(this, targetMessage);
    } catch (Exception e) {
      throw new MessagePersistingException(_bundle.getString("message.error.attachment.copy"), e);
    }
  }
  
  /**
   * Deletes the attachment.
   * 
   * @throws MessagePersistingException
   */
  public void delete() throws MessagePersistingException {
    try {
      getAttachmentPersistence(_message.getBox().getCourse().getId()).delete(this);
    } catch (Exception e) {
      throw new MessagePersistingException(_bundle.getString("message.error.attachment.head.delete"), e);
    }
  }
  
  /**
   * Get the temporary attachment file
   * @return File
   */
  public BbFile getTempFile() {
    return _tempFile;
  }
  
  /**
   * Set the temporary attachment file information
   * @param file
   */
  public void setTempFile(BbFile file) {
    _tempFile = file;
  }
  
  /**
   * Get the user defined attachment file name
   * @return File Name
   */
  public String  getFileName() {
    return _fileName;
  }
  
  /**
   * Set the user defined attachment file name
   * @param fileName
   */
  public void setFileName(String fileName) {
    _fileName = fileName;
  }

  @Override
  public int compareTo(MessageAttachment matt) {
    // Null sorts before any attachment.
    if (null == matt) {
      return MessageAttachment.GREATER;
    }
    BbFile myFile = getAttachedFile();
    BbFile targetFile = matt.getAttachedFile();
    // Ordering depends only on file size. If the target has no existing file, an existing own file
    // is greater, and otherwise the two are equal.
    if (targetFile != null && targetFile.exists()) {
      if (myFile == null) {
        return MessageAttachment.LESSER;
      }
      // For example, 2048 bytes against 4096 gives a negative result. Own existence is not checked
      // here, only non-null.
      return Long.valueOf(myFile.getSize()).compareTo(targetFile.getSize());
    } else if (myFile != null && myFile.exists()) {
      // target file is missing, so this one is greater
      return MessageAttachment.GREATER;
    }
    return MessageAttachment.EQUAL;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    BbFile myFile = getAttachedFile();
    // Hashes only the size of an existing file, so any two attachments whose files have the same
    // size share a hash.
    result = prime * result + ((myFile != null && myFile.exists()) ? Long.valueOf(myFile.getSize()).hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    // Equality follows compareTo, so distinct files of the same size are equal.
    if (obj != null && obj instanceof MessageAttachment) {
      result = this.compareTo((MessageAttachment)obj) == 0;
    }
    return result;
  }

  /**
   * A new factory builder is created on each call.
   */
  private static CourseMessageAttachmentPersistence getAttachmentPersistence(Id courseId) {
    return new PersistenceFactoryBuilder().getFactory(courseId).getAttachmentPersistence();
  }
}
