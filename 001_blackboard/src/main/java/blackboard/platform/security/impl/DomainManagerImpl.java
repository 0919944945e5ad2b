/*
 * Manages domains and the domain_admin rows that give users system roles inside them, turning the
 * DAOs' unchecked PersistenceRuntimeException into checked PersistenceException in most public
 * methods. Saving roles replaces all of a user's rows in a domain at once. Roles in the default
 * domain are cached in a per-context map attribute keyed by user id, filled lazily or in bulk and
 * cleared for a user when his rows are replaced or removed. Effective roles for an object combine
 * the default domain with every domain whose collections hold the object.
 */
package blackboard.platform.security.impl;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainAdminView;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainStatistics;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Domains and domain administration, stored in the tables domain, domain_admin and
 * domain_collection through {@link DomainDAO} and {@link DomainAdminDAO}. A user's roles in the
 * default domain are his secondary system roles, which apply everywhere; roles in another domain
 * apply to the objects in that domain's collections.
 */
public class DomainManagerImpl implements DomainManager
{
  /** Context attribute caching the default domain roles of users, keyed by user id. */
  private static final String ROLE_CACHE_KEY = DomainManagerImpl.class.getName() + ".defaultDomainRoles";

  /**
   * Loads DomainAdmin lists through DomainAdminDbMap for queries built here.
   */
  private final DAOSupport<DomainAdmin> _adminSupport =
      new DAOSupport<DomainAdmin>(DomainAdmin.class, DomainAdminDbMap.MAP, Optional.<String> absent());

  @Override
  public List<Domain> getDomains(boolean getAll) throws PersistenceException
  {
    try
    {
      // The DAO receives the negated flag.
      return DomainDAO.get().getDomains(!getAll);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public List<DomainStatistics> getDomainStatistics(boolean getAll) throws PersistenceException
  {
    try
    {
      return DomainDAO.get().getDomainStatistics(!getAll);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public Domain saveDomain(String title, String description, String uid, String homeUrl) throws PersistenceException
  {
    Domain domain = new Domain();
    domain.setTitle(title);
    domain.setDescription(description);
    domain.setBatchUid(uid);
    domain.setHomeUrl(homeUrl);
    // The built domain is validated and persisted by the overload below before it is returned.
    saveDomain(domain);
    return domain;
  }

  @Override
  public void saveDomain(Domain dmn) throws PersistenceException
  {
    try
    {
      // Validation runs before persisting, and its failure is rethrown as PersistenceException
      // too.
      dmn.validate();
      DomainDAO.get().persist(dmn);
    }
    catch (ValidationException | PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public void removeDomain(Domain domain) throws PersistenceException
  {
    // Refused before any database call.
    if (domain.isDefault())
    {
      throw new PersistenceException("The default domain cannot be removed");
    }
    try
    {
      DomainDAO.get().deleteById(domain.getId());
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public void removeDomains(String[] domainIds) throws PersistenceException
  {
    // A failure throws out of the loop, so the remaining ids are not tried.
    for (String domainId : domainIds)
    {
      removeDomain(getDomain(domainId));
    }
  }

  @Override
  public Domain getDomain(String domainId) throws PersistenceException
  {
    try
    {
      return DomainDAO.get().loadById(toDomainId(domainId));
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public Domain getDomainByBatchUid(String batchUid) throws PersistenceException
  {
    try
    {
      return DomainDAO.get().getDomainByBatchUid(batchUid);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * @param domainId the domain's uid (batch uid)
   */
  @Override
  public boolean domainExists(String domainId) throws PersistenceException
  {
    try
    {
      return DomainDAO.get().domainExists(domainId);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public void saveDomainAdminView(String domainId, String[] userIds, String[] privilegeIds) throws PersistenceException
  {
    for (String userId : userIds)
    {
      // Every listed user gets the same privilege set, each replacing his previous roles in the
      // domain.
      replaceRoles(toDomainId(domainId), Id.generateId(User.DATA_TYPE, userId), privilegeIds);
    }
  }

  @Override
  public void saveDomainAdminView(String domainId, User user, String[] privilegeIds) throws PersistenceException
  {
    replaceRoles(toDomainId(domainId), user.getId(), privilegeIds);
  }

  @Override
  public void saveDomainAdminView(String domainId, String[] userIds, String defaultPrivilege, String[] privilegeIds)
      throws PersistenceException
  {
    // The default privilege comes first and duplicates collapse: default "A" with ["B","A"] gives
    // ["A","B"].
    Set<String> privileges = new LinkedHashSet<>();
    if (StringUtil.notEmpty(defaultPrivilege))
    {
      privileges.add(defaultPrivilege);
    }
    if (privilegeIds != null)
    {
      for (String privilege : privilegeIds)
      {
        privileges.add(privilege);
      }
    }
    saveDomainAdminView(domainId, userIds, privileges.toArray(new String[privileges.size()]));
  }

  /**
   * Replaces the roles the user holds in the domain with the given ones.
   */
  private void replaceRoles(Id domainId, Id userId, String[] roleIds) throws PersistenceException
  {
    try
    {
      // Deleting first makes the call a replacement; a null or empty role array leaves the user
      // with no roles in the domain.
      DomainAdminDAO.get().deleteByDomainIdAndUserId(domainId, userId);
      if (roleIds != null)
      {
        // Duplicates and empty identifiers are skipped: ["X","","X"] writes one row for X.
        for (String roleId : new LinkedHashSet<>(java.util.Arrays.asList(roleIds)))
        {
          if (StringUtil.isEmpty(roleId))
          {
            continue;
          }
          DomainAdmin admin = new DomainAdmin();
          admin.setDomainId(domainId);
          admin.setUserId(userId);
          admin.setRoleId(roleId);
          DomainAdminDAO.get().persist(admin);
        }
      }
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
    // Reached only when the writes succeed, so the cached default-domain roles are dropped only
    // then.
    forgetCachedRoles(userId);
  }

  @Override
  public List<DomainAdminView> getDomainAdminViewList(String domainId) throws PersistenceException
  {
    Id id = toDomainId(domainId);
    Map<Id, DomainAdminView> views = new LinkedHashMap<>();
    // Rows are grouped by user in first-seen order, loading each user once and each row's role; an
    // unknown role identifier raises PersistenceException.
    for (DomainAdmin admin : loadAdminsOfDomain(id, null))
    {
      DomainAdminView view = views.get(admin.getUserId());
      if (view == null)
      {
        view = new DomainAdminView(id, UserDbLoader.Default.getInstance().loadById(admin.getUserId()));
        views.put(admin.getUserId(), view);
      }
      view.addRole(loadRole(admin.getRoleId()));
    }
    return new ArrayList<>(views.values());
  }

  @Override
  public DomainAdminView getDomainAdminView(String domainId, String userId) throws PersistenceException
  {
    Id id = toDomainId(domainId);
    Id uid = Id.generateId(User.DATA_TYPE, userId);
    // The view is returned even when the user has no rows in the domain, with no roles.
    DomainAdminView view = new DomainAdminView(id, UserDbLoader.Default.getInstance().loadById(uid));
    for (DomainAdmin admin : loadAdminsOfDomain(id, uid))
    {
      view.addRole(loadRole(admin.getRoleId()));
    }
    return view;
  }

  @Override
  public int getAdministeredDomainCount(Id userId) throws PersistenceException
  {
    return DomainAdminDAO.get().getAdministeredDomainCount(userId);
  }

  @Override
  public List<SystemRole> getDefaultDomainRolesForUser(String userId) throws PersistenceException
  {
    Domain defaultDomain = getDefaultDomain();
    List<SystemRole> roles = new ArrayList<>();
    // Without a default domain nobody has default-domain roles.
    if (defaultDomain == null)
    {
      return roles;
    }
    for (DomainAdmin admin : loadAdminsOfDomain(defaultDomain.getId(), Id.generateId(User.DATA_TYPE, userId)))
    {
      roles.add(loadRole(admin.getRoleId()));
    }
    return roles;
  }

  @Override
  public void setDefaultDomainRolesForUserListToContext(List<User> userList) throws PersistenceException
  {
    Map<Id, List<SystemRole>> cache = getRoleCache();
    for (User user : userList)
    {
      // Overwrites any cached entry for each listed user.
      cache.put(user.getId(), getDefaultDomainRolesForUser(user.getId().toExternalString()));
    }
  }

  @Override
  public List<SystemRole> getCachedDefaultDomainRoles(User user)
  {
    Map<Id, List<SystemRole>> cache = getRoleCache();
    List<SystemRole> roles = cache.get(user.getId());
    if (roles == null)
    {
      // The interface method throws no checked exception, so a load failure is rethrown unchecked.
      try
      {
        roles = getDefaultDomainRolesForUser(user.getId().toExternalString());
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
      // An empty list is cached too, so a user without roles is not queried again in this context.
      cache.put(user.getId(), roles);
    }
    return roles;
  }

  @Override
  public void removeDomainAdmins(String domainId, String[] userIds) throws PersistenceException, ValidationException
  {
    Id id = toDomainId(domainId);
    for (String userId : userIds)
    {
      Id uid = Id.generateId(User.DATA_TYPE, userId);
      try
      {
        DomainAdminDAO.get().deleteByDomainIdAndUserId(id, uid);
      }
      catch (PersistenceRuntimeException e)
      {
        throw new PersistenceException(e);
      }
      // Done per user, after that user's rows are deleted.
      forgetCachedRoles(uid);
    }
  }

  /**
   * @return the user's roles in domains with calculated collections
   */
  @Override
  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException
  {
    return getUserDomainAdmins(userId, false);
  }

  /**
   * @param getAll true to include the roles in manual domains
   */
  @Override
  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean getAll) throws PersistenceException
  {
    try
    {
      // Concatenates the DAO's results for false and, when getAll is set, for true.
      List<DomainAdmin> admins = new ArrayList<>(DomainAdminDAO.get().getUserDomainAdmins(userId, false));
      if (getAll)
      {
        admins.addAll(DomainAdminDAO.get().getUserDomainAdmins(userId, true));
      }
      return admins;
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public List<Domain> getDomainsForSystemRole(SystemRole role) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainAdminDbMap.MAP);
    query.addWhere("roleId", role.getIdentifier());
    // Rows of several users in the same domain collapse to one domain id, keeping query order, and
    // each domain is loaded once.
    Set<Id> domainIds = new LinkedHashSet<>();
    try
    {
      for (DomainAdmin admin : _adminSupport.loadList(query))
      {
        domainIds.add(admin.getDomainId());
      }
      List<Domain> domains = new ArrayList<>();
      for (Id id : domainIds)
      {
        domains.add(DomainDAO.get().loadById(id));
      }
      return domains;
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * @return the domains whose collections hold the object; empty for objects no collection takes
   */
  @Override
  public List<Domain> getDomainsForObject(Identifiable object) throws PersistenceException
  {
    DomainCollection.Type type = DomainCollection.Type.valueOf(object);
    // Objects no collection type matches return an empty list without a query.
    if (type == null)
    {
      return new ArrayList<>();
    }
    try
    {
      return DomainDAO.get().getDomainsForObject(object.getId(), type);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  @Override
  public List<SystemRole> getEffectiveRoles(Id userId, Identifiable object) throws PersistenceException
  {
    return getEffectiveRoles(getUserDomainAdmins(userId, true), object);
  }

  /**
   * @return the roles of the given administrations that apply to the object: those in the default
   *         domain and those in domains holding the object, each role once
   */
  @Override
  public List<SystemRole> getEffectiveRoles(List<DomainAdmin> domainAdmins, Identifiable object)
      throws PersistenceException
  {
    Set<Id> applicable = new LinkedHashSet<>();
    Domain defaultDomain = getDefaultDomain();
    // The default domain's roles apply to every object, so it is always applicable when present.
    if (defaultDomain != null)
    {
      applicable.add(defaultDomain.getId());
    }
    // With a null object only default-domain roles apply.
    if (object != null)
    {
      for (Domain domain : getDomainsForObject(object))
      {
        applicable.add(domain.getId());
      }
    }
    Map<String, SystemRole> roles = new LinkedHashMap<>();
    for (DomainAdmin admin : domainAdmins)
    {
      // Each role identifier is taken once, at its first applicable row; e.g. rows (default,R1),
      // (D2,R2), (D3,R1) with the object in D2 give [R1,R2].
      if (applicable.contains(admin.getDomainId()) && !roles.containsKey(admin.getRoleId()))
      {
        // A role already attached to the row is reused; otherwise it is loaded by identifier.
        SystemRole role = admin.getSystemRole() != null ? admin.getSystemRole() : loadRole(admin.getRoleId());
        roles.put(admin.getRoleId(), role);
      }
    }
    return new ArrayList<>(roles.values());
  }

  @Override
  public Domain getDefaultDomain() throws PersistenceException
  {
    try
    {
      return DomainDAO.get().getDefaultDomain();
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * Recalculates the collections of the given type of every domain (manual domains keep theirs).
   */
  @Override
  public void calculateCollections(DomainCollection.Type type) throws PersistenceException
  {
    for (Domain domain : getDomains(true))
    {
      // A new collection instance is made for each domain from getDomains(true).
      DomainCollection collection = DomainCollection.Type.getCollectionInstance(type);
      collection.setDomain(domain);
      collection.calculate();
    }
  }

  private List<DomainAdmin> loadAdminsOfDomain(Id domainId, Id userId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainAdminDbMap.MAP);
    query.addWhere("domainId", domainId);
    // A null user id selects every admin row of the domain.
    if (userId != null)
    {
      query.addWhere("userId", userId);
    }
    try
    {
      return _adminSupport.loadList(query);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  private static SystemRole loadRole(String identifier) throws PersistenceException
  {
    try
    {
      return SystemRoleDbLoader.Default.getInstance().loadByIdentifier(identifier);
    }
    catch (KeyNotFoundException e)
    {
      // An unknown identifier is reported with the identifier in the message.
      throw new PersistenceException("Unknown system role " + identifier, e);
    }
  }

  private static Id toDomainId(String domainId) throws PersistenceException
  {
    return Id.generateId(Domain.DATA_TYPE, domainId);
  }

  @SuppressWarnings("unchecked")
  private static Map<Id, List<SystemRole>> getRoleCache()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // The cache lives in the current context, so it is shared only by code running in that
    // context.
    Map<Id, List<SystemRole>> cache = (Map<Id, List<SystemRole>>) ctx.getAttribute(ROLE_CACHE_KEY);
    if (cache == null)
    {
      // Created on first use and stored back so later calls in the same context find it.
      cache = new HashMap<>();
      ctx.setAttribute(ROLE_CACHE_KEY, cache);
    }
    return cache;
  }

  private static void forgetCachedRoles(Id userId)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Object cache = ctx.getAttribute(ROLE_CACHE_KEY);
    // Does not create a cache; with none in the context there is nothing to forget.
    if (cache instanceof Map)
    {
      ((Map<?, ?>) cache).remove(userId);
    }
  }
}
