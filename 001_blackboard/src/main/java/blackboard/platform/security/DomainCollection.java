/*
 * Describes one collection of objects belonging to a security domain, and recomputes its
 * membership by running a stored procedure. Callers get an instance for a Type from
 * Type.getCollectionInstance and give it a Domain through setDomain. calculate() then runs the
 * procedure named after that type, passing the domain's id, and does nothing for manual domains.
 * The availability flags, the list flag and the Include setting are only held here for callers,
 * and calculate never reads them. The nested Type enum also classifies loaded objects and supplies
 * display names and procedure stubs by type.
 */
package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.data.navigation.Tab;
import blackboard.data.navigation.TabGroup;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.portal.data.Module;

import java.sql.Connection;

public class DomainCollection
{
  /**
   * Null until setDomain is called; while it is null, getDomainId returns null and isDomainManual
   * returns false.
   */
  private Domain _domain;
  private boolean _checkAvailability;
  private boolean _availabilityValue;

  private Include _includeObjects = Include.None;
  /**
   * Fixed at construction. Course and Organization both use CourseCollection, and this value is
   * the only thing that tells the two apart.
   */
  private final Type _type;
  private boolean _checkList;

  public DomainCollection(Type type)
  {
    _type = type;
  }

  public Id getDomainId()
  {
    return (null == _domain) ? (null) : _domain.getId();
  }

  public boolean isDomainManual()
  {
    return (null == _domain) ? (false) : _domain.isManual();
  }

  public Domain getDomain()
  {
    return _domain;
  }

  public void setDomain(Domain domain)
  {
    _domain = domain;
  }

  public boolean getAvailabilityValue()
  {
    return _availabilityValue;
  }

  public void setAvailabilityValue(boolean availabilityValue)
  {
    _availabilityValue = availabilityValue;
  }

  public boolean getCheckAvailability()
  {
    return _checkAvailability;
  }

  public void setCheckAvailability(boolean checkAvailability)
  {
    _checkAvailability = checkAvailability;
  }

  public boolean getCheckList()
  {
    return _checkList;
  }

  public void setCheckList(boolean checkList)
  {
    _checkList = checkList;
  }

  public Type getType()
  {
    return _type;
  }

  public Include getIncludeObjects()
  {
    return _includeObjects;
  }

  public void setIncludeObjects(Include includeObjects)
  {
    _includeObjects = includeObjects;
  }

  //
  //  Methods
  //
  public void calculate() throws PersistenceException
  {
    // Manual domains return here without touching the database. A collection with no domain is not
    // manual, so it goes on to the id check in runQuery.
    if (isDomainManual())
    {
      // nothing to do
      return;
    }
    try
    {
      // The procedure name is built from the type's stub; for example, Type.Course gives
      // "pop_domain_course_coll" and Type.User gives "pop_domain_user_coll".
      String proc = String.format("pop_domain_%s_coll", Type.getProcStub(_type));
      SimpleProcedureQuery query = new SimpleProcedureQuery(proc);
      // The domain id is bound as the procedure's p_domain_pk1 input. The query is built before
      // the id is checked, because validation happens inside runQuery.
      query.addInputParameter(new IdMapping("domainId", Domain.DATA_TYPE, "p_domain_pk1",
          Mapping.Use.NONE, Mapping.Use.NONE, false), getDomainId());
      runQuery(query, (Connection) null);
    }
    catch (ValidationException e)
    {
      // A ValidationException from runQuery, such as one for a bad domain id, leaves calculate as
      // a PersistenceException, the only checked exception calculate declares.
      throw new PersistenceException(e);
    }
  }

  /**
   * The query runs only when getDomainId passes Id.isValidPkId. Otherwise a ValidationException is
   * thrown and nothing reaches the database.
   */
  protected void runQuery(Query query, Connection con) throws ValidationException, PersistenceException
  {
    if (!Id.isValidPkId(getDomainId()))
    {
      throw new ValidationException("illegal domainId");
    }
    query.run(con);
  }

  //
  //  nested types
  //
  @EnumValueMapping(
        values
        = {
          "U", "C", "O", "T", "G", "M", "-"
        })
  public enum Type
  {
    // The single-letter codes in the annotation above are listed in the same order as these
    // constants, from U for User through - for Other.
    User, Course, Organization, Tab, TabGroup, Module, Other;

    public static DomainCollection getCollectionInstance(Type type)
    {
      // Organization gets a CourseCollection as well, told apart only by the Type passed in. Other
      // has no case and falls through to a plain DomainCollection of type Other. A null type
      // throws NullPointerException at the switch.
      switch (type)
      {
        case User:
          return new UserCollection();
        case Course:
          return new CourseCollection(Type.Course);
        case Organization:
          return new CourseCollection(Type.Organization);
        case Tab:
          return new TabCollection();
        case TabGroup:
          return new TabGroupCollection();
        case Module:
          return new ModuleCollection();
      }
      return new DomainCollection(DomainCollection.Type.Other);
    }

    public static String getDisplayName(Type type)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("domain");
      // Stays empty for any type that has no case below.
      String name = "";
      switch (type)
      {
        case User:
          name = bundle.getString("managecollections.colltype.user");
          break;
        case Course:
          name = bundle.getString("managecollections.colltype.course");
          break;
        case Organization:
          name = bundle.getString("managecollections.colltype.org");
          break;
        case Tab:
          name = bundle.getString("managecollections.colltype.tab");
          break;
        case Module:
          name = bundle.getString("managecollections.colltype.module");
          break;
      }
      return name;
    }

    public static String getProcStub(Type type)
    {
      // The stub becomes the middle of the procedure name that calculate builds; types with no
      // case keep the empty string.
      String stub = "";
      switch (type)
      {
        case User:
          stub = "user";
          break;
        case Course:
          stub = "course";
          break;
        case Organization:
          stub = "organization";
          break;
        case Tab:
          stub = "tab";
          break;
        case Module:
          stub = "module";
          break;
      }
      return stub;
    }

    // Checks run in a fixed order, so an object that matches both Organization and Course is
    // reported as Organization. A Course whose service level is COMMUNITY is also reported as
    // Organization. Anything unmatched, including null, gives null.
    public static Type valueOf(Identifiable obj)
    {
      if (obj instanceof Organization)
      {
        return Type.Organization;
      }
      if (obj instanceof Course)
      {
        Course crs = (Course) obj;
        // fully qualified because the enum constant Course shadows the class name here
        if (crs.getServiceLevelType() == blackboard.data.course.Course.ServiceLevel.COMMUNITY)
        {
          return Type.Organization;
        }
        return Type.Course;
      }
      if (obj instanceof User)
      {
        return Type.User;
      }
      if (obj instanceof Module)
      {
        return Type.Module;
      }
      if (obj instanceof Tab)
      {
        return Type.Tab;
      }
      if (obj instanceof TabGroup)
      {
        return Type.TabGroup;
      }
      return null;
    }
  }

  @EnumValueMapping(
        values
        = {
          "A", "N", "C"
        })
  public enum Include
  {
    // Listed in the same order as the codes A, N and C above.
    All, None, ByCriteria;
  }
}
