/*
 * Declares reading, saving, removing and reordering of StaffInfo items, each run on the
 * java.sql.Connection the caller passes. The items form a tree reached through a parent id or
 * through a course's top folder.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Manages the staff information items of a course (contacts of the instructors and teaching assistants).
 */
public interface StaffInfoManager
{
  StaffInfo loadById(Id staffInfoId, Connection con) throws KeyNotFoundException, PersistenceException;

  void persist(StaffInfo staffInfo, Connection con) throws ValidationException, PersistenceException;

  List<StaffInfo> loadByParentId(Id parentStaffInfoId, Connection con) throws KeyNotFoundException, PersistenceException;

  List<StaffInfo> loadTopFolder(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns only the top folder's id, where loadTopFolder returns a list of StaffInfo.
   */
  Id loadTopFolderId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  void remove(Id staffInfoId, Connection con) throws PersistenceException;

  /**
   * Lists the unchecked ConcurrentModificationException beside PersistenceException in its throws
   * clause.
   */
  void reposition(Id staffInfoId, int newPosition, Connection con) throws ConcurrentModificationException, PersistenceException;
}
