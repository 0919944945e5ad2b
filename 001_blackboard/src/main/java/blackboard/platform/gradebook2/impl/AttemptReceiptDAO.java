/*
 * Stores and loads attempt receipts together with their child user and file rows. persist writes
 * the receipt first, then sets that receipt's id on each child and stores the child through a
 * nested DAO of its own type. loadByReceiptId finds the receipt by its receiptId value, then
 * fetches its children by the receipt's row id. Each get() builds a new outer DAO, while the two
 * nested DAOs are single instances shared by all of them.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.gradebook.impl.AttemptReceipt;
import blackboard.data.gradebook.impl.AttemptReceiptFile;
import blackboard.data.gradebook.impl.AttemptReceiptUser;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Data access for attempt receipts. A receipt is stored with its users and files.
 */
public class AttemptReceiptDAO extends SimpleDAO<AttemptReceipt>
{
  private AttemptReceiptDAO()
  {
    super(AttemptReceipt.class, "Grade");
  }

  public static AttemptReceiptDAO get()
  {
    return new AttemptReceiptDAO();
  }

  /**
   * Stores the receipt, then its users and files.
   */
  @Override
  public void persist(AttemptReceipt receipt)
  {
    // The receipt is stored before its children, because each child is given receipt.getId() just
    // below.
    super.persist(receipt);
    for (AttemptReceiptUser user : receipt.getAttemptReceiptUsers())
    {
      user.setAttemptReceiptId(receipt.getId());
      UserDAO.INSTANCE.persist(user);
    }
    for (AttemptReceiptFile file : receipt.getAttemptReceiptFiles())
    {
      file.setAttemptReceiptId(receipt.getId());
      FileDAO.INSTANCE.persist(file);
    }
  }

  /**
   * @return the receipt with the confirmation number, with its users and files, or null
   */
  public AttemptReceipt loadByReceiptId(String receiptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("receiptId", receiptId);
    List<AttemptReceipt> receipts = getDAOSupport().loadList(q);
    // With no match the result is null; if several rows share the receiptId, only the first one
    // loaded is returned.
    if (receipts.isEmpty())
    {
      return null;
    }
    AttemptReceipt receipt = receipts.get(0);
    // Children are looked up by the receipt's row id, not by the receiptId string used above.
    receipt.setAttemptReceiptUsers(UserDAO.INSTANCE.loadByReceipt(receipt.getId()));
    receipt.setAttemptReceiptFiles(FileDAO.INSTANCE.loadByReceipt(receipt.getId()));
    return receipt;
  }

  /**
   * Created once in a static field, so every outer DAO uses the same instance.
   */
  private static final class UserDAO extends SimpleDAO<AttemptReceiptUser>
  {
    private static final UserDAO INSTANCE = new UserDAO();

    private UserDAO()
    {
      super(AttemptReceiptUser.class, "Grade");
    }

    List<AttemptReceiptUser> loadByReceipt(Id receiptId)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("attemptReceiptId", receiptId);
      return getDAOSupport().loadList(q);
    }
  }

  private static final class FileDAO extends SimpleDAO<AttemptReceiptFile>
  {
    private static final FileDAO INSTANCE = new FileDAO();

    private FileDAO()
    {
      super(AttemptReceiptFile.class, "Grade");
    }

    List<AttemptReceiptFile> loadByReceipt(Id receiptId)
    {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
      q.addWhere("attemptReceiptId", receiptId);
      return getDAOSupport().loadList(q);
    }
  }
}
