package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextResultCacheEnabled;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * Primary service for managing security domains.
 */
@Prerelease
public interface DomainManager
{
  /**
   * Gets a list of the domains.
   * @param getAll
   */
  public List<Domain> getDomains(boolean getAll) throws PersistenceException;

  /**
   * Gets the domain statistics.
   * @param getAll
   */
  public List<DomainStatistics> getDomainStatistics(boolean getAll) throws PersistenceException;

  /**
   * Saves a security Domain.
   * @param title
   * @param description
   * @param uid for import
   * @param homeUrl - for import
   * @return the created Domain
   */
  public Domain saveDomain(String title, String description, String uid, String homeUrl)
  throws PersistenceException;

  /**
   * Saves a security Domain.
   * @param dmn
   * @throws PersistenceException
   */
  public void saveDomain(Domain dmn) throws PersistenceException;

  /**
   * Remove a security domain.
   *
   * @param domain to remove
   * @throws PersistenceException
   */
  public void removeDomain(Domain domain) throws PersistenceException;

  /**
   * Deletes domains by domainId.
   * @param domainIds
   * @throws PersistenceException
   */
  public void removeDomains(String[] domainIds) throws PersistenceException;

  /**
   * Gets a Domain by domain id.
   *
   * @param domainId the domain id
   * @return the Domain.
   */
  public Domain getDomain(String domainId) throws PersistenceException;

  /**
   * Gets a Domain by BatchUid.
   *
   * @param BatchUid the BatchUid
   * @return the Domain.
   */
  public Domain getDomainByBatchUid(String BatchUid) throws PersistenceException;

  /**
   * Does a Domain exist with this domainId
   *
   * @param domainId
   * @return true if a Domain exists with this domainId
   * @throws PersistenceException
   */
  public boolean domainExists(String domainId) throws PersistenceException;

  /**
   * Create a Domain Admin. A DomainAdmin defines the relationship between a User and
   * the Domain where the admin should have abilites. Additionally, Privileges are
   * set on the DomainAdmin to describe the domain administration privileges.
   *
   * @param domainId
   * @param userIds an array of users to make administrators
   * @param privilegeIds an array of privileges to assign to the admin
   */
  public void saveDomainAdminView(String domainId, String[] userIds, String[] privilegeIds)
  throws PersistenceException;

  /**
   * Same as the array form, but for one User object instead of a list of user ids.
   */
  public void saveDomainAdminView(String domainId, User user, String[] privilegeIds)
  throws PersistenceException;

  /**
   * Create a Domain Admin. A DomainAdmin defines the relationship between a User and
   * the Domain where the admin should have abilites. Additionally, Privileges are
   * set on the DomainAdmin to describe the domain administration privileges.
   *
   * @param domainId
   * @param userIds an array of users to make administrators
   * @param defaultPrivilege - default for this domain
   * @param privilegeIds an array of privileges to assign to the admin
   */
  public void saveDomainAdminView(
      String domainId, String[] userIds, String defaultPrivilege, String[] privilegeIds)
  throws PersistenceException;

  /**
   * Lists the admin views of every administrator of the given domain.
   */
  public List<DomainAdminView> getDomainAdminViewList(String domainId)
  throws PersistenceException;

  /**
   * Gets the admin view of one user in one domain.
   */
  public DomainAdminView getDomainAdminView(String domainId, String userId)
  throws PersistenceException;

  /**
   * A count of Domain Obects that the given User Administers.
   *
   * @return total count.
   * @throws PersistenceException
   */
  public int getAdministeredDomainCount(Id userId)
  throws PersistenceException;

  /**
   * Returns the default domain roles of the user.
   *
   * @param userId
   * @throws PersistenceException
   */
  @ContextResultCacheEnabled(strategy = ContextResultCacheEnabled.KeyStrategy.METHOD_WITH_PARAMS)
  public List<SystemRole> getDefaultDomainRolesForUser(String userId) throws PersistenceException;

  /**
   * Obtains the default domain roles for the passed in users and writes them
   * to the request context.
   * @param userList
   * @throws PersistenceException
   */
  public void setDefaultDomainRolesForUserListToContext(List<User> userList)
  throws PersistenceException;

  /**
   * Returns the cached default domain roles of the user.
   * <p/>
   * @param user - user to get default roles for
   */
  public List<SystemRole> getCachedDefaultDomainRoles(User user);

  /**
   * Remove domain administrators from a domain.
   * @param domainId
   * @param userIds
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void removeDomainAdmins(String domainId, String[] userIds)
  throws PersistenceException, ValidationException;

  /**
   * Get the DomainAdmin objects for the given user.
   * @param userId the user whose DomainAdmins are queried
   */
  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException;

  /**
   * Get the DomainAdmin objects for the given user.
   * @param userId the user whose DomainAdmins are queried
   * @param getAll Indicates whether to return all DomainAdmins or only the active Domain ones (NOT deleted).
   */
  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean getAll)
  throws PersistenceException;

  /**
   * Get the domains for which the system role is defined
   * @param role the SystemRole
   * @throws PersistenceException
   */
  public List<Domain> getDomainsForSystemRole(SystemRole role) throws PersistenceException;

  /**
   * Get the domains to which the specified object belongs
   * @param object
   * @throws PersistenceException
   */
  public List<Domain> getDomainsForObject(Identifiable object) throws PersistenceException;

  /**
   * Returns the effective role of a user on a object taking domains into account
   * If none of the users domains include the object in question, then the the returned set will be empty.
   *
   * @param userId the user
   * @param object the Object whose system role is being queried
   * @return the effective role.
   * @throws PersistenceException
   */
  public List<SystemRole> getEffectiveRoles(Id userId, Identifiable object) throws PersistenceException;

  /**
   * Returns the effective role of a user on a object taking domains into account
   * If none of the users domains include the object in question, then the the returned set will be empty.
   *
   * @param domainAdmins the DomainAdmin objects for the user
   * @param object the Object whose system role is being queried
   * @return the role
   */
  public List<SystemRole> getEffectiveRoles(List<DomainAdmin> domainAdmins, Identifiable object)
  throws PersistenceException;

  /**
   * Obtains the default domain.
   * @return the default domain
   * @throws PersistenceException
   */
  public Domain getDefaultDomain() throws PersistenceException;

  /**
   * Recalculates collection type for domains
   * @param type to calculate collection statistics
   * @throws PersistenceException
   */
  public void calculateCollections(DomainCollection.Type type) throws PersistenceException;
}
