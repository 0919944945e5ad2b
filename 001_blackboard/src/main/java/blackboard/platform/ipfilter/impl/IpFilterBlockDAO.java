package blackboard.platform.ipfilter.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.ipfilter.IpFilterBlock;

import java.util.Calendar;
import java.util.List;

/**
 * Records the requests that IP filters turned away (table ip_filter_block).
 */
public class IpFilterBlockDAO extends SimpleDAO<IpFilterBlock>
{
  /**
   * This shared instance is what get returns. The public constructor still allows others.
   */
  private static final IpFilterBlockDAO INSTANCE = new IpFilterBlockDAO();

  public IpFilterBlockDAO()
  {
    super(IpFilterBlock.class);
  }

  public static IpFilterBlockDAO get()
  {
    return INSTANCE;
  }

  /**
   * Records that the user was turned away from the object when coming from the address.
   */
  public void addFilterBlock(Id userId, String ipAddress, String columnName, Id refId)
  {
    IpFilterBlock block = new IpFilterBlock();
    block.setUserId(userId);
    block.setIpAddress(ipAddress);
    block.setColumnName(columnName);
    block.setRefId(refId);
    // The stamp is the current time in the default time zone. numBlocksForUser stays at its
    // default of 1.
    block.setBlockDate(Calendar.getInstance());
    persist(block);
  }

  /**
   * @return the blocks recorded for the object, oldest first, each with its user's formatted name
   */
  public List<IpFilterBlock> loadByColumnNameAndRefId(String columnName, Id refId)
  {
    DAOSupport<IpFilterBlock> support = getDAOSupport();
    SimpleSelectQuery query = new SimpleSelectQuery(support.getMap());
    query.addWhere("columnName", columnName);
    query.addWhere("refId", refId);
    // Blocks come back oldest first.
    query.addOrderBy("blockDate");
    List<IpFilterBlock> blocks = support.loadList(query);
    // The locale is fetched once for the whole list.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    for (IpFilterBlock block : blocks)
    {
      // Each block costs one user load.
      block.setFormattedUserName(formatUserName(block.getUserId(), locale));
    }
    return blocks;
  }

  private String formatUserName(Id userId, BbLocale locale)
  {
    try
    {
      User user = UserDbLoader.Default.getInstance().loadById(userId);
      // Example: the short name followed by the login, as "short name (login)".
      return locale.formatName(user, BbLocale.Name.SHORT) + " (" + user.getUserName() + ")";
    }
    catch (KeyNotFoundException e)
    {
      // The user is gone; the block still shows under the user's id.
      return userId.toExternalString();
    }
    catch (PersistenceException e)
    {
      // A database failure is rethrown unchecked, so loading the whole list fails.
      throw new blackboard.persist.PersistenceRuntimeException(e);
    }
  }
}
