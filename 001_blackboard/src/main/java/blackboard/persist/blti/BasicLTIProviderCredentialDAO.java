package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIProviderCredential;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Stores the key and secret that a tool provider used to launch into this system from a host, so
 * that later callbacks from that host can be authenticated. Deleting a credential deletes its
 * permissions too.
 */
public class BasicLTIProviderCredentialDAO extends SimpleDAO<BasicLTIProviderCredential>
{
  /**
   * One shared instance. The constructor is private, so getInstance is the only way in.
   */
  private static final BasicLTIProviderCredentialDAO INSTANCE = new BasicLTIProviderCredentialDAO();

  public static BasicLTIProviderCredentialDAO getInstance()
  {
    return INSTANCE;
  }

  private BasicLTIProviderCredentialDAO()
  {
    super(BasicLTIProviderCredential.class);
  }

  /** @return every credential stored for the consumer key, one per host */
  public List<BasicLTIProviderCredential> loadByKey(String key)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // A key alone can match several hosts.
    query.addWhere("key", key);
    return getDAOSupport().loadList(query);
  }

  /**
   * @throws KeyNotFoundException when no credential has the key for the host
   */
  public BasicLTIProviderCredential loadByKeyAndDomain(String key, String domain) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("key", key);
    // Key and domain together select a single credential.
    query.addWhere("domain", domain);
    return getDAOSupport().load(query);
  }

  /** Deletes the credential and its permissions. */
  @Override
  public void deleteById(Id id)
  {
    // Permissions are deleted first. If this step throws, super.deleteById is never reached and
    // the credential row stays.
    BasicLTIProviderCredPermissionDAO.getInstance().deleteByProviderCredentialId(id);
    super.deleteById(id);
  }
}
