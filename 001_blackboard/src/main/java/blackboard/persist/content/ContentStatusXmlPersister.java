/*
 * Declares writing a list of ContentStatus as a DOM element. Unlike the loader's nested Default
 * class, here Default is a DbPersisterFactory field keyed by TYPE.
 */
package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the review states of content items in their XML format (CONTENTSTATUSES element).
 */
public interface ContentStatusXmlPersister extends Persister
{
  public static final String TYPE = "ContentStatusXmlPersister";

  public static final DbPersisterFactory<ContentStatusXmlPersister> Default =
      DbPersisterFactory.newInstance( ContentStatusXmlPersister.class, TYPE );

  /**
   * Builds the element for the given DOM Document from the list of statuses.
   */
  public Element persistList( List<ContentStatus> list, Document doc ) throws PersistenceException;
}
