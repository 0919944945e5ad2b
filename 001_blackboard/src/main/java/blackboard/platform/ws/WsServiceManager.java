package blackboard.platform.ws;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.context.ContextResultCacheEnabled;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.ipfilter.IpFilter;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/**
 * The interface for Webservice management.
 */
public interface WsServiceManager
{

  /**
   * Extension of packaged service archives; a replaced archive keeps it after the prefix below.
   */
  public static final String WS_SERVICE_EXT = ".aar";
  /**
   * Extension of plain jar services; it is also the value mapped to WebserviceType.POJO.
   */
  public static final String WS_POJO_EXT = ".jar";
  /**
   * Prefix given to a replaced file, so service "grade" yields uploaded_ws_grade.aar.
   */
  public static final String WS_FILENAME_PREFIX = "uploaded_ws_";

  /**
   * The mapped values are listed in the same order as the constants: "" for UNKNOWN, .jar for POJO
   * and .aar for SERVICE. Keep both lists aligned when adding a type.
   */
  @EnumValueMapping(values = {"", WS_POJO_EXT, WS_SERVICE_EXT})
  public enum WebserviceType
  {
    UNKNOWN, POJO, SERVICE
  }

  /**
   * Creates a webservice registry in the system.
   * @param perService Webservice configuration
   * @return webservice just saved
   * @throws PersistenceException If an error occurs while looking up the information
   */
  @Transaction
  WsService createService(PerService perService)
          throws PersistenceException;

  /**
   * Updates the stored configuration for the specified service.
   * @param wsService The service object which will be updated.
   * @return the updated service.
   * @throws PersistenceException If an error occurs while updating the service configuration
   */
  @Transaction
  WsService updateService(WsService wsService)
          throws PersistenceException;

  /**
   * Update configuration for the specified service. The specified filters will replace any
   * existing filters.
   * @param wsService The service object which will be updated with the input data.
   * @param filters The list of filters for the service, which will replace any existing filters. If
   *                null, existing filters will remain untouched. If an empty list, existing filters
   *                will be deleted from the service as no filters remain.
   * @return updated service in database
   * @throws PersistenceException if an exception occurs while identifying valid network resources
   *                              for the input IP address list, or if an exception occurs while
   *                              updating the service configuration
   */
  @Transaction
  WsService updateService(WsService wsService, List<IpFilter> filters)
          throws PersistenceException;

  /**
   * Updates any mutable properties for the client in the persistent layer. Note that if the ID for
   * the client is modified unexpectedly, the client will be saved as a new client.  It must be
   * retrieved again before any additional modifications are made.
   * @param client The client to be updated
   * @throws PersistenceException If an error occurs while saving the client
   */
  @Transaction
  void updateClient(WsClient client)
          throws PersistenceException;

  /**
   * Update IP filter configuration for the specified service. The specified filters will replace
   * any existing filters.
   * @param serviceName Name of the service whose filters will be updated
   * @param filters     The list of filters for the service, which will replace any existing
   *                    filters. If null, existing filters will remain untouched. If an empty list,
   *                    existing filters will be deleted from the service as no filters remain.
   * @throws PersistenceException if an exception occurs while identifying valid network resources
   *                              for the input IP address list, or if an exception occurs while
   *                              updating the service configuration
   */
  @Transaction
  void updateIpFilters(String serviceName, List<IpFilter> filters)
          throws PersistenceException;

  /**
   * Update IP filter configuration for the specified client. The specified filters will replace any
   * existing filters.
   * @param serviceName  Name of the service to which the client belongs
   * @param clientName   Name of the client whose filters will be updated
   * @param clientFilter The list of filters for the client, which will replace any existing
   *                     filters. If null, existing filters will remain untouched. If an empty
   *                     list, existing filters will be deleted from the client as no filters remain.
   * @throws PersistenceException if an exception occurs while identifying valid network resources
   *                              for the input IP address lists or if an exception occurs while
   *                              updating the client configuration
   */
  @Transaction
  void updateClientIpFilters(String serviceName, String clientName,
                             List<IpFilter> clientFilter)
          throws PersistenceException;

  /**
   * Sets the restriction for an operation.
   * @param serviceName Name of the service whose configuration is being updated.
   * @param operation   Name of the operation to be restricted.
   * @param restricted  The restriction status to set for the operation.
   * @throws PersistenceException if an exception occurs while saving the new service
   *                              configuration.
   */
  @Transaction
  void setOperationStatus(String serviceName, String operation, PerService.RestrictionType restricted)
          throws PersistenceException;

  /**
   * Saves the service session secret.
   * @param secret The secret to be saved.
   */
  @Transaction
  void setSessionSecret(String secret);

  /**
   * Adds an entry to the list of known clients. A client will still be unable to communicate with
   * the webservice until a one-time password has been generated for the client. If a client with
   * the provided ID already exists in the client registry, the new values will be saved in the
   * database.
   * @param name                 the unique ID for the client
   * @param description the client's account nickname
   * @param url the URL at which the client can be contacted
   * @param onetimePassword A one-time password that can be used in place of the registered
   *                             tool's shared password, or null for no one-time password
   * @param logStatus            A boolean indicating whether requests and responses should be
   *                             logged for this client
   * @throws PersistenceException If an error occurs while adding the client, or if the client
   *                              already exists in the registry and cannot be updated.
   */
  @Transaction
  void addClient(String name, String description, String url, String onetimePassword, boolean logStatus)
          throws PersistenceException;

  /**
   * Registers entitlements for use by the tool.
   * @param webserviceId The registered ID of the tool for which entitlements are being saved
   * @param entitlements Entitlements for the tool to use
   * @param usage indicates whether the entitlements are available to tools that use ticket
   *                     authentication, tools that use SSL authentication, or both.  If using SSL
   *                     and secret authentication, both types of entitlements will be made available
   * @return false if a fatal error occurred while the operation was being performed and the
   * operation had to be aborted, resulting in no new entitlements being created. Otherwise
   * transaction committed
   * @throws PersistenceException If an error occurs while accessing persistent data
   */
  @Transaction
  boolean registerEntitlements(Id webserviceId, String[] entitlements, WsToolEntitlements.UsageType usage)
          throws PersistenceException;

  /**
   * Deletes a tool from the client manager persistence store.
   * @param clientName name of the client to delete
   * @throws PersistenceException If an exception occurs during the operation
   */
  @Transaction
  void deleteClient(String clientName)
          throws PersistenceException;

	/* Service configuration persistence methods */

  /**
   * Sets whether or not unknown clients should be allowed.
   * @param allow boolean indicating whether to allow unknown clients
   */
  @Transaction
  void setAllowUnknownClients(boolean allow);

  /**
   * Sets the password that tools must use to register themselves automatically with the service.
   * @param password The password for tool self-registration.
   */
  @Transaction
  void setToolRegistrationPassword(String password);

  /**
   * Sets whether the basic user profile information for the tool consumer should be sent with
   * outgoing ticket authentication requests.
   * @param expose boolean indicating whether tool consumer information should be sent with
   * outgoing ticket requests.
   */
  @Transaction
  void setExposeToolConsumerProfile(boolean expose);

	/* Session persistence methods */

  /**
   * Saves the client-service data for the session.  The session data will replace an existing
   * session object with the same session ID if one exists, or else a new instance will be written
   * to persistent storage.
   * @param session The WsSession to be saved.  Only the listed credentials must match for the login
   *                to remain valid.
   */
  @Transaction
  void saveSession(WsSession session);

  /**
   * Deletes the session associated with the provided session ID, if such a session exists in
   * persistent storage.
   * @param sessionId The ID of the session to delete.
   */
  @Transaction
  void deleteSession(String sessionId);

  /**
   * Checks a password produced by generateOnetimePassword or passed to addClient; it runs in a
   * transaction like the other one-time password methods.
   */
  @Transaction
  boolean validOnetimePassword(String password);

  /**
   * Passwords issued here can expire; deleteExpiredOnetimePasswords drops expired ones at service
   * initialization.
   */
  @Transaction
  String generateOnetimePassword();

  /**
   * Used at service initialization to remove stored passwords from the password table that have
   * expired.
   */
  @Transaction
  void deleteExpiredOnetimePasswords();

  /**
   * Retrieves the saved session data corresponding to the provided session ID.  If no session
   * exists with the provided ID, then return null.
   * @param sessionId The ID of the session to retrieve.
   * @return the client-service data object retrieved from the persistence layer, or null if the
   * session cannot be found.
   */
  WsSession loadSession(String sessionId) throws PersistenceException;

  /**
   * Retrieves all of the sessions in the session persistence store. Used to display session state
   * to the administrator.
   * @return a list of all the WsSession objects in the current session persistence store
   */
  List<WsSession> loadAllSessions();


  /**
   * Produces a ticket meant to be checked by validateInboundTicket; unlike the write methods it is
   * not marked transactional.
   */
  String generateInboundTicket();

  /**
   * Turns a ticket from generateInboundTicket back into session data.
   */
  SessionVO validateInboundTicket(String ticket);

  /**
   * Looks up a service by its persisted Id; the same kind of Id is passed to registerEntitlements
   * as webserviceId.
   */
  WsService getServiceById(Id webserviceId);

  /**
   * Takes an Integer key, unlike getClientById, which takes an Id; the two lookups are not
   * interchangeable.
   */
  WsClient getClientByIntId(Integer clientId);

  /**
   * Retrieves the client object by ID.
   * @param clientId the ID of the client to retrieve
   * @return a representation of the client for the provided ID, or null if the client cannot be
   * found.
   */
  WsClient getClientById(Id clientId);

  /**
   * Retrieves the client object by name.
   * @param name the name of the client to retrieve
   * @param serviceName name of the {@link WsService} associated to the client
   * @return a representation of the client for the provided ID, or null if the client cannot be
   * found.
   */
  @ContextResultCacheEnabled(strategy = ContextResultCacheEnabled.KeyStrategy.METHOD_WITH_PARAMS)
  WsClient getClientByName(String name, String serviceName);

  /**
   * Checks by name only; this is the same name that getServiceByName takes.
   */
  boolean doesServiceExist(String name);

  /**
   * Read-only listing; like the other lookups below, it carries no transaction annotation.
   */
  List<WsService> getAllServices();

  /**
   * This is the same name that updateIpFilters, setOperationStatus and getRestrictedOperations
   * take as serviceName.
   */
  WsService getServiceByName(String serviceName);

  /**
   * Reads what updateClientIpFilters stored there. A null list passed to that method leaves this
   * result unchanged, and an empty list clears it.
   */
  List<IpFilter> getClientIpFilters(String serviceName, String clientName);

  /**
   * Service-level counterpart of getClientIpFilters; its contents are written by updateIpFilters
   * or by updateService with filters.
   */
  List<IpFilter> getIpFilters(String serviceName);

  /**
   * Returns a collection of restricted operations. The input webserviceName is the name of the
   * service for which restricted operations will be retrieved. The hashtable returned contains all
   * the operations that are restricted in the provided service. If an operation is not specified in
   * the table, it is allowed in the service.  The restriction type is included as the value, so
   * if the table contains {"myOperation" -> RestrictionType.All} then the operation is fully
   * prohibited.  If the hashtable contains mapped values {"myOtherOperation" ->
   * RestrictionType.ExternalToolsOnly} then the operation is restricted to certain client types.
   * @param serviceName name of the service for which restricted operations will be retrieved
   * @return a collection of restricted operations for the service
   */
  Hashtable<String, PerService.RestrictionType> getRestrictedOperations(String serviceName);

  /**
   * Loads every registered client across all services, while getClientByName narrows the lookup to
   * one service.
   */
  List<WsClient> loadClients();

  /**
   * Returns the entitlements saved for the tool through registerEntitlements.
   */
  List<WsToolEntitlements> loadToolEntitlements(Id toolId);


  /**
   * Ticket counterpart of loadToolEntitlements; registerEntitlements decides through its UsageType
   * which list an entitlement lands in.
   */
  List<WsToolEntitlements> loadTicketEntitlements(Id toolId);

  /**
   * Keyed by plugin Id rather than by tool Id.
   */
  List<WsToolEntitlements> loadPluginToolEntitlements(Id pluginId);

  // Webservice Files

  /**
   * Replaces the aar file. If a file exists, then it is renamed <i>uploaded_ws_{webservice}.aar</i>
   * To deploy a modification, this record in the configuration is updated.
   * @param aarFile - new webservice
   * @param fileName - String
   * @param webservice - webservice name
   * @return existing WsService instance, will update deployed version
   * @throws FileSystemException - failed to replace the webservice file
   */
  @Transaction
  WsService replaceWebserviceFile(File aarFile, String fileName, String webservice)
          throws FileSystemException;

  /**
   * Installs a webservice file by moving <i>aarFile</i> to a standard location on the file system.
   * For a new webservice, a new record is created in Webservice configuration table.
   * @param aarFile - new webservice
   * @param webservice - webservice name
   * @throws FileSystemException - could not install the file.
   */
  @Transaction
  void installWebserviceFile(File aarFile, String webservice)
          throws FileSystemException;

  /**
   * Takes a file name, not a service name; file system failures surface as FileSystemException
   * rather than as false.
   */
  boolean doesWebserviceFileExist(String fileName)
          throws FileSystemException;

  /**
   * Takes both a name and a service name; failures surface as FileSystemException.
   */
  @Transaction
  void deleteWebservice(String name, String serviceName)
          throws FileSystemException;


}
