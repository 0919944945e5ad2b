package blackboard.persist.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes announcements in their XML format (ANNOUNCEMENT element).
 */
public interface AnnouncementXmlPersister extends Persister
{
  /**
   * Name under which Default obtains the implementation.
   */
  public static final String TYPE = "AnnouncementXmlPersister";

  /**
   * Factory through which callers obtain the persister.
   */
  public static final DbPersisterFactory<AnnouncementXmlPersister> Default =
      DbPersisterFactory.newInstance( AnnouncementXmlPersister.class, TYPE );

  /**
   * @return the announcement's element, built in the document but not attached to it
   */
  public Element persist( Announcement obj, Document doc ) throws PersistenceException;
}
