package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

/**
 * An administrative domain: a named collection of users, courses, organizations, tabs and modules
 * (see {@link DomainCollection}) whose administration is delegated to domain administrators
 * ({@link DomainAdmin}). The default domain holds the secondary system roles of users. A manual
 * domain keeps hand-picked members instead of calculating them from criteria.
 */
public class Domain extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Domain.class);

  /**
   * A new domain starts with no title, description, uid or home URL, and is neither the default
   * nor a manual domain.
   */
  public Domain()
  {
    _bbAttributes.setString("title", null);
    _bbAttributes.setString("description", null);
    _bbAttributes.setString("batchUid", null);
    _bbAttributes.setString("homeUrl", null);
    _bbAttributes.setBoolean("isDefault", false);
    _bbAttributes.setBoolean("isManual", false);
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString("title");
  }

  public void setTitle(String title)
  {
    _bbAttributes.setString("title", title);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("description");
  }

  public void setDescription(String description)
  {
    _bbAttributes.setString("description", description);
  }

  /**
   * @return the domain's unique identifier for integrations ("uid")
   */
  public String getBatchUid()
  {
    return _bbAttributes.getSafeString("batchUid");
  }

  public void setBatchUid(String batchUid)
  {
    _bbAttributes.setString("batchUid", batchUid);
  }

  /**
   * @return the URL of the domain's home page
   */
  public String getHomeUrl()
  {
    return _bbAttributes.getSafeString("homeUrl");
  }

  public void setHomeUrl(String homeUrl)
  {
    _bbAttributes.setString("homeUrl", homeUrl);
  }

  /**
   * @return true for the default domain, which every object belongs to
   */
  public boolean isDefault()
  {
    return _bbAttributes.getSafeBoolean("isDefault");
  }

  public void setDefault(boolean isDefault)
  {
    _bbAttributes.setBoolean("isDefault", isDefault);
  }

  /**
   * @return true when the domain's collections are picked by hand, not calculated
   */
  public boolean isManual()
  {
    return _bbAttributes.getSafeBoolean("isManual");
  }

  public void setManual(boolean isManual)
  {
    _bbAttributes.setBoolean("isManual", isManual);
  }

  /**
   * @return the id's external string, or null before the domain is saved
   */
  public String getExternalId()
  {
    Id id = getId();
    // Guards the unset id of an unsaved domain so toExternalString is never called on it.
    return Id.isValid(id) ? id.toExternalString() : null;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * A domain needs a title and a unique identifier.
   */
  @Override
  public void validate() throws ValidationException
  {
    // Both checks run before anything is thrown, so one exception can carry the title and the uid
    // warning together.
    ValidationException ve = new ValidationException();
    if (StringUtil.isEmpty(getTitle()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Title value must be set."));
    }
    if (StringUtil.isEmpty(getBatchUid()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "Uid value must be set."));
    }
    // A domain that passes both checks returns normally; an empty warning list throws nothing.
    if (!ve.getWarnings().isEmpty())
    {
      throw ve;
    }
  }
}
