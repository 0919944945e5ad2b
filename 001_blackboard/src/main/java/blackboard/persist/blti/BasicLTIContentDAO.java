package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages data access for Basic LTI Content Items.
 */
public class BasicLTIContentDAO extends SimpleDAO<BasicLTIContent>
{
  /**
   * Uses the general content map, so rows loaded by this DAO are content rows mapped as
   * BasicLTIContent.
   */
  private static final BasicLTIContentDAO INSTANCE = new BasicLTIContentDAO(ContentDbMap.MAP);

  public static BasicLTIContentDAO getInstance()
  {
    return INSTANCE;
  }

  private BasicLTIContentDAO(DbObjectMap map)
  {
    super(map);
  }

  /**
   * Check if the content with the provided Id is a placement link attached to a gradable item.
   * @param contentId
   * @return true if the placement link is attached to a gradable item
   */
  public boolean isGradablePlacementLink(Id contentId)
  {
    // Counts the content's rows that join an undeleted gradebook column and a placement that
    // allows grading. Any count above zero means gradable.
    return (JdbcQueryHelper
        .get("select count(1) from content_handlers ch join course_contents cc on cc.cnthndlr_handle = ch.handle join gradebook_main gm on gm.course_contents_pk1 = cc.pk1 and gm.deleted_ind='N' join blti_placement bp on bp.pk1 = ch.blti_placement_pk1 where cc.pk1 = ? and bp.allow_grading_ind = 'Y'")
        .setId(1, contentId)
        .getFirstInt(0)) > 0;
  }

  /**
   * Loads all Basic LTI Links for the provided Course Id. For each link, loads the domain, credentials and
   * parent content.
   * @param courseId
   * @return List of Links
   */
  public List<BasicLTIContent> loadHeavyByCourseId(Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_link.loadHeavyByCourseId", getDAOSupport().getMap());
    query.addMap(BasicLTIDomainConfigDAO.getInstance().getMap());
    query.addMap(BasicLTILinkCredentialDAO.getInstance().getMap());
    // Only id, title, handler and folder flag of the parent content are loaded.
    query.addMap(new FilteredDbObjectMap(ContentDbMap.MAP, new String[] {"id", "Title", "ContentHandler", "Folder"}));
    query.setValue("courseId", courseId);
    // Row objects come in the order the maps were added: link, domain config, credential, parent
    // content. Reordering the addMap calls breaks these indexes.
    query.setRowTransformer((objects) -> {
      BasicLTIContent bltiContent = (BasicLTIContent) objects.get(0);
      BasicLTIDomainConfig domainConfig = (BasicLTIDomainConfig) objects.get(1);
      BasicLTILinkCredential linkCred = (BasicLTILinkCredential) objects.get(2);
      Content parent = (Content) objects.get(3);
      bltiContent.setDomainConfig(domainConfig);
      bltiContent.setLinkCredentials(linkCred);
      bltiContent.setParentContent(parent);
      return bltiContent;
    });

    return getDAOSupport().loadList(query);
  }

  /**
   * Loads all links in the provided course that are configured with the specified domain.
   * Note: the domain is trimmed and converted to lowercase before querying.
   * @param courseId    id of the course in which to look
   * @param domain    domain to search
   * @return  a list of content in the course, configured with the specified domain
   */
  public List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_link.loadByCourseIdAndDomain", getDAOSupport().getMap());
    query.setValue("courseId", courseId);
    // Lowercased and trimmed to match the stored form. A null domain throws NullPointerException.
    query.setValue("domain", new StringWrapper(domain.trim().toLowerCase(), false));

    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a count of links in the provided course that are configured with the specified domain.
   * Note: the domain is trimmed and converted to lowercase before querying.
   * @param courseId    id of the course in which to look
   * @param domain    domain to search
   * @return  the count of content items that reference the provided domain, or 0 if none.
   */
  public int loadCountByCourseIdAndDomain(Id courseId, String domain)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_link.loadCountByCourseIdAndDomain");
    query.setValue("courseId", courseId);
    query.setValue("domain", new StringWrapper(domain.trim().toLowerCase(), false));
    query.setResultHandler((q, rst) -> {
      List<Object> result = new ArrayList<>();
      // Always yields one element, so getResult gives 0 when the query returns no row.
      if (rst.next())
        result.add(rst.getInt("resultCount"));
      else
        result.add(Integer.valueOf(0));
      return result;
    });
    getDAOSupport().execute(query);
    return (Integer) query.getResult();
  }
}
