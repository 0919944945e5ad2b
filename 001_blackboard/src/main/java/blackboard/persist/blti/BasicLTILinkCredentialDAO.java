package blackboard.persist.blti;

import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Data access for the key and secret set on an LTI link (table blti_link_cred).
 */
public class BasicLTILinkCredentialDAO extends SimpleDAO<BasicLTILinkCredential>
{
  /**
   * One shared instance. The constructor is private, so getInstance is the only way in.
   */
  private static final BasicLTILinkCredentialDAO INSTANCE = new BasicLTILinkCredentialDAO();

  public static BasicLTILinkCredentialDAO getInstance()
  {
    return INSTANCE;
  }

  private BasicLTILinkCredentialDAO()
  {
    super(BasicLTILinkCredential.class);
  }

  /**
   * Exposes the mapping so callers can build their own queries on this table.
   */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * @throws KeyNotFoundException when the link has no credentials of its own
   */
  public BasicLTILinkCredential loadByContentId(Id contentId) throws KeyNotFoundException
  {
    // The query uses this DAO's own mapping, so table and columns come from
    // BasicLTILinkCredential.
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("contentId", contentId);
    return getDAOSupport().load(query);
  }
}
