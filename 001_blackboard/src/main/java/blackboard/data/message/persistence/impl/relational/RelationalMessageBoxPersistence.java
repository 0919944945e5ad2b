/*
 * Maps a user's message box in a course onto relational folder rows. initMessageBox gives the box
 * a fresh relational factory, and getFolders lists the box's inbox and sent folders followed by
 * the personal folders that loadPersonalFolders builds from the owner's rows in that course.
 * deletePersonalFolder turns a folder name back into a row id, checks that the row belongs to the
 * box owner, and only then deletes it. Unchecked errors from the data layer reach callers as the
 * checked loading or persisting exceptions.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.course.Course;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.user.User;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Relational message boxes: the shared inbox and sent folders, and the user's personal folders of
 * the course, each named by the external form of its key.
 */
public class RelationalMessageBoxPersistence implements MessageBoxPersistence
{
  @Override
  public MessageBox initMessageBox(User user, Course course)
  {
    // Each box gets its own new factory instead of sharing one, so the persistences it later asks
    // for are the relational ones.
    return new MessageBox(user, course, new RelationalPersistenceFactory());
  }

  @Override
  public Map<String, MessageFolder> getFolders(MessageBox box) throws MessageLoadingException
  {
    // A LinkedHashMap keeps the order inbox, sent, then personal folders as loaded. A personal
    // folder whose name equalled an earlier key would replace that value but keep the earlier
    // position.
    Map<String, MessageFolder> folders = new LinkedHashMap<>();
    folders.put(box.getInboxFolder().getName(), box.getInboxFolder());
    folders.put(box.getSentFolder().getName(), box.getSentFolder());
    for (MessageFolder folder : loadPersonalFolders(box))
    {
      folders.put(folder.getName(), folder);
    }
    return folders;
  }

  @Override
  public List<MessageFolder> loadPersonalFolders(MessageBox box) throws MessageLoadingException
  {
    try
    {
      List<MessageFolder> folders = new ArrayList<>();
      // Only rows for this course and the box owner are requested. Folders keep the order the DAO
      // returns them in, and no rows gives an empty list.
      for (CourseMessageFolder row : CourseMessageFolderDAO.get().loadPersonalFolders(box.getCourse().getId(), box.getOwner().getId()))
      {
        folders.add(new MessageFolder(box, row.getId().toExternalString(), row.getLabel(),
                                      new RelationalCourseMessageFolderPersistence()));
      }
      return folders;
    }
    catch (RuntimeException e)
    {
      // Unchecked data-layer errors become the checked loading exception, so getFolders and other
      // callers see one failure type.
      throw new MessageLoadingException("Failed to load the personal folders", e);
    }
  }

  @Override
  public MessageFolder createPersonalFolder(MessageBox box, String label) throws MessagePersistingException
  {
    try
    {
      CourseMessageFolder row = new CourseMessageFolder();
      row.setLabel(label);
      row.setCourseId(box.getCourse().getId());
      row.setUserId(box.getOwner().getId());
      // The row's id is read only after persist, because the new folder's name is built from that
      // id.
      CourseMessageFolderDAO.get().persist(row);
      return new MessageFolder(box, row.getId().toExternalString(), label, new RelationalCourseMessageFolderPersistence());
    }
    catch (RuntimeException e)
    {
      throw new MessagePersistingException("Failed to create the personal folder " + label, e);
    }
  }

  /**
   * Deletes the user's personal folder; the user's message rows in it go with it.
   */
  @Override
  public void deletePersonalFolder(MessageBox box, String name) throws MessagePersistingException
  {
    try
    {
      // The folder name is turned back into a row id of the folder data type before anything is
      // loaded.
      Id folderId = Id.generateId(CourseMessageFolder.DATA_TYPE, name);
      CourseMessageFolder row = CourseMessageFolderDAO.get().loadById(folderId);
      // The row's user must be the box owner, so a folder belonging to another user is refused
      // before deleteById runs.
      if (!box.getOwner().getId().equals(row.getUserId()))
      {
        throw new MessagePersistingException("Not a personal folder of the box owner: " + name);
      }
      CourseMessageFolderDAO.get().deleteById(folderId);
    }
    catch (MessagePersistingException e)
    {
      // The ownership refusal is rethrown unchanged, so the general catch below doesn't wrap it a
      // second time.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, checked or unchecked, is wrapped with the folder name for context.
      throw new MessagePersistingException("Failed to delete the personal folder " + name, e);
    }
  }

  @Override
  public void deletePersonalFolders(MessageBox box, Collection<String> names) throws MessagePersistingException
  {
    // There is no rollback: the first failure ends the loop, so earlier folders stay deleted and
    // later names are never tried. An empty collection deletes nothing.
    for (String name : names)
    {
      deletePersonalFolder(box, name);
    }
  }
}
