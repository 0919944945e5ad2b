package blackboard.persist.announcement;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Persists announcements: inserts and updates, deletes, and the position of an announcement in
 * the list of its course.
 */
public interface AnnouncementDbPersister extends Persister
{
  /**
   * Name under which Default obtains the implementation.
   */
  public static final String TYPE = "AnnouncementDbPersister";

  public static final DbPersisterFactory<AnnouncementDbPersister> Default =
      DbPersisterFactory.newInstance( AnnouncementDbPersister.class, TYPE );

  /**
   * Inserts or updates the announcement, with the notifications and events of a change.
   */
  public void persist( Announcement announcement ) throws ValidationException, PersistenceException;

  /**
   * Same as persist(Announcement), but runs on the caller's connection.
   */
  public void persist( Announcement announcement, Connection con ) throws ValidationException, PersistenceException;

  /**
   * Inserts or updates the announcement row only.
   */
  public void persistSimple( Announcement announcement, Connection con ) throws ValidationException,
      PersistenceException;

  /**
   * Declared to throw KeyNotFoundException for an id that has no announcement.
   */
  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteById(Id), but runs on the caller's connection.
   */
  public void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Moves the announcement to the given position among the announcements of its course.
   */
  public void reposition( Id announcementId, int newPosition ) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as reposition(Id, int), but runs on the caller's connection.
   */
  public void reposition( Id announcementId, int newPosition, Connection con ) throws KeyNotFoundException,
      PersistenceException;
}
