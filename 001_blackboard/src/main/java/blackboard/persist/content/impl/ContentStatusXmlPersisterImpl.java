/*
 * Writes ContentStatus records into DOM elements in the layout the XML loader reads. persistList
 * creates a CONTENTSTATUSES element and appends one CONTENTSTATUS element per record, holding the
 * content id, user id, review date and state. Ids go through the base class's mapped-id writer,
 * and the returned ids are stored back on each record, so persisting changes the ContentStatus
 * objects passed in.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ContentStatus;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentStatusXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentStatusXmlPersisterImpl extends BaseXmlPersister
    implements ContentStatusXmlPersister, ContentStatusXmlDef
{
    public ContentStatusXmlPersisterImpl()
    {
        ;// Nothing to do.
    }

    @Override
    public Element persistList(List<ContentStatus> list, Document doc)
        throws PersistenceException
    {
        // The root element is created but not attached to doc; the caller must place the returned
        // element.
        Element rootElement = doc.createElement(STR_XML_CONTENT_STATUSES);

        ContentStatus contentStatus;
        // The append sits in the loop's update clause, so it runs after the body has fetched the
        // next record; records are written in list order, and an empty list gives an empty root.
        for(Iterator<ContentStatus> i = list.iterator(); i.hasNext();
            rootElement.appendChild(persist(contentStatus, doc)))
        {
            contentStatus = i.next();
        }

        return rootElement;
    }

    private Node persist(ContentStatus contentStatus, Document doc)
        throws PersistenceException
    {
        Element rootElement = createRootElement(contentStatus, doc);

        Element ciElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_CONTENTID, null);
        // The id returned by persistMappedId replaces the record's content id, and the same is
        // done for the user id below.
        contentStatus.setContentId(persistMappedId(contentStatus.getContentId(), ciElement, "value"));

        Element uiElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_USERID, null);
        contentStatus.setUserId(persistMappedId(contentStatus.getUserId(), uiElement, "value"));

        XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_REVIEW_DATE,
            XmlUtil.formatDate(contentStatus.getReviewedDate()));

        // State must be set, since toString is called on it.
        XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_STATE,
            contentStatus.getState().toString());

        return rootElement;
    }

    private Element createRootElement(ContentStatus contentStatus, Document doc)
        throws PersistenceException
    {
        Element rootElement = doc.createElement(STR_XML_CONTENT_STATUS);
        // The base class writes the record's own id onto the CONTENTSTATUS element.
        persistId(contentStatus, rootElement);
        return rootElement;
    }
}
