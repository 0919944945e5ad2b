/*
 * Reads and deletes the permission rows of one provider credential through the SimpleDAO support,
 * with both operations matching on the providerCredId property. The single instance is created
 * when the class loads and is reached through getInstance.
 */
package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIProviderCredPermission;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Stores the callback permissions granted to a provider credential, one row per permission.
 */
public class BasicLTIProviderCredPermissionDAO extends SimpleDAO<BasicLTIProviderCredPermission>
{
  private static final BasicLTIProviderCredPermissionDAO INSTANCE = new BasicLTIProviderCredPermissionDAO();

  public static BasicLTIProviderCredPermissionDAO getInstance()
  {
    return INSTANCE;
  }

  private BasicLTIProviderCredPermissionDAO()
  {
    super(BasicLTIProviderCredPermission.class);
  }

  /** @return the permissions of the credential */
  public List<BasicLTIProviderCredPermission> loadByProviderCredentialId(Id credId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Both methods filter on the same mapped property, so the rows this list returns are exactly
    // the rows the delete removes.
    query.addWhere("providerCredId", credId);
    return getDAOSupport().loadList(query);
  }

  /** Deletes every permission of the credential. */
  public void deleteByProviderCredentialId(Id credId)
  {
    // One delete statement removes every matching row; a credential with no permissions deletes
    // nothing.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("providerCredId", credId);
    getDAOSupport().execute(query);
  }
}
