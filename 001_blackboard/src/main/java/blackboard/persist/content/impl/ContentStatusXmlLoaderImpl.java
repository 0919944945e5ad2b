/*
 * Parses an XML stream into a list of ContentStatus records. The root element must be
 * CONTENTSTATUSES, and each child element must be CONTENTSTATUS and becomes one record with its
 * id, content id, user id, review date and optional state. Any failure in parsing or checking,
 * including the IllegalArgumentException thrown for a wrong element name or an unknown state, is
 * caught in loadList(InputStream) and rethrown as a PersistenceException with a localized message
 * and the original cause.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentStatusXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentStatusXmlLoaderImpl extends BaseXmlLoader implements ContentStatusXmlLoader
        , ContentStatusXmlDef
{
    public ContentStatusXmlLoaderImpl()
    {
        ;// Nothing to do.
    }

    @Override
    public List<ContentStatus> loadList(InputStream inStream)
        throws PersistenceException
    {
        try
        {
            // Parsing and reading happen inside one try, so every failure in either one reaches
            // the catch below.
            return loadList(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
        }
        catch(Exception e)
        {
            // The message text comes from the common bundle, and the caught exception is kept as
            // the cause.
            final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(
                bundle.getString(("common.error.parse.input.stream")), e);
        }
    }

    private List<ContentStatus> loadList(Element rootElement)
        throws PersistenceException
    {
        // Names are compared exactly and are case-sensitive.
        if(!rootElement.getNodeName().equals(STR_XML_CONTENT_STATUSES))
        {
            throw new IllegalArgumentException();
        }

        final List<ContentStatus> list = new ArrayList<ContentStatus>();
        final NodeList childList = rootElement.getChildNodes();
        for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
        {
            final Node childNode = childList.item(nLoop);
            // Non-element children such as whitespace text and comments are skipped, so only
            // elements produce records.
            if(childNode instanceof Element)
            {
                list.add(load((Element)childNode));
            }
        }
        return list;
    }

    private ContentStatus load(Element rootElement)
        throws PersistenceException
    {
        assertIsContentStatusElement(rootElement);
        final ContentStatus contentStatus = new ContentStatus();
        // The record's own id is read by the base class from the element.
        contentStatus.setId(loadId(contentStatus.getDataType(), rootElement));

        final String contentId = XmlUtil.getValueElementValue(rootElement, STR_XML_CONTENTID);
        // Ids are parsed for the persistence container with the data type they refer to: Content
        // here, User below.
        contentStatus.setContentId(XmlUtil.parseId(_pm.getContainer(), Content.DATA_TYPE, contentId));

        final String userId = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
        contentStatus.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, userId));

        contentStatus.setReviewedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement,
            STR_XML_REVIEW_DATE)));

        final String state = XmlUtil.getValueElementValue(rootElement, STR_XML_STATE);
        // An empty STATE value leaves state unset; any other value must equal a State constant's
        // name exactly, or valueOf throws.
        if(!state.isEmpty())
        {
            contentStatus.setState(ContentStatus.State.valueOf(state));
        }
        return contentStatus;
    }

    private void assertIsContentStatusElement(Element rootElement)
        throws IllegalArgumentException
    {
        if(!rootElement.getNodeName().equals(STR_XML_CONTENT_STATUS))
        {
            throw new IllegalArgumentException();
        }
    }
}
