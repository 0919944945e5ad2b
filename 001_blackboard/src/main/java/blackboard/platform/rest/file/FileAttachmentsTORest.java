package blackboard.platform.rest.file;

import blackboard.platform.rest.util.SingleFileTORest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The file attachments of an object as the REST API reads and changes them: the attachments (those
 * that are new are uploaded ones to store) and the attachments to remove.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileAttachmentsTORest
{
  /**
   * Both lists start empty and the setters never store null, so callers can iterate without null
   * checks.
   */
  private List<SingleFileTORest> _attachments = new ArrayList<SingleFileTORest>();
  private List<SingleFileTORest> _attachmentsToRemove = new ArrayList<SingleFileTORest>();

  public List<SingleFileTORest> getAttachments()
  {
    // Returns the live list: changes made through it change this object.
    return _attachments;
  }

  public void setAttachments(List<SingleFileTORest> attachments)
  {
    // Copies the given list, so later changes to the caller's list do not reach this object. Null
    // becomes an empty list.
    _attachments = attachments == null ? new ArrayList<SingleFileTORest>() : new ArrayList<SingleFileTORest>(attachments);
  }

  public void addAttachment(SingleFileTORest attachment)
  {
    _attachments.add(attachment);
  }

  public List<SingleFileTORest> getAttachmentsToRemove()
  {
    return _attachmentsToRemove;
  }

  public void setAttachmentsToRemove(List<SingleFileTORest> attachmentsToRemove)
  {
    _attachmentsToRemove = attachmentsToRemove == null ? new ArrayList<SingleFileTORest>()
                                                       : new ArrayList<SingleFileTORest>(attachmentsToRemove);
  }

  public void addAttachmentToRemove(SingleFileTORest attachment)
  {
    _attachmentsToRemove.add(attachment);
  }

  /**
   * @return the attachments that are new uploads (see {@link SingleFileTORest#isNewAttachment()})
   */
  @JsonIgnore
  public List<SingleFileTORest> getNewLocalAttachments()
  {
    // A new list on every call; attachments that are not new uploads are left out.
    List<SingleFileTORest> result = new ArrayList<SingleFileTORest>();
    for (SingleFileTORest a : _attachments)
    {
      if (a.isNewAttachment())
      {
        result.add(a);
      }
    }
    return result;
  }
}
