package blackboard.persist.cartridge;

import blackboard.data.cartridge.CartridgeDownload;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * DAO for the cartridge downloads (table cartridge_download).
 */
public class CartridgeDownloadDAO extends SimpleDAO<CartridgeDownload>
{
  /**
   * Created when the class loads. The constructor is public, so this is not the only possible
   * instance.
   */
  private static final CartridgeDownloadDAO INSTANCE = new CartridgeDownloadDAO();

  public CartridgeDownloadDAO()
  {
    super(CartridgeDownload.class);
  }

  public static CartridgeDownloadDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return the download registered under the given cartridge server session id, or null if none is
   */
  public CartridgeDownload loadByCartridgeSessionId(String sessionId)
  {
    try
    {
      DAOSupport<CartridgeDownload> daoSupport = getDAOSupport();
      SimpleSelectQuery query = new SimpleSelectQuery(daoSupport.getMap());
      query.addWhere("cartridgeSessionId", sessionId);
      // Only a missing row is turned into null; other failures propagate to the caller.
      return daoSupport.load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }
}
