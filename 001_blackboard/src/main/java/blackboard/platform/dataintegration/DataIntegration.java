package blackboard.platform.dataintegration;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ExtendedData;
import blackboard.data.HasExtendedData;
import blackboard.encryption.PasswordPropertyEncryptor;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Implements base data model for an individual Data Integration
 */
@Table(value = "data_intgr")
@PublicAPI
public class DataIntegration extends AbstractIdentifiable implements HasExtendedData {

  public static final DataType DATA_TYPE = new DataType(DataIntegration.class);
 

  /**
   * A new formatted UUID is assigned at construction; loading from the database or calling setGuid
   * replaces it.
   */
  @Column(value = "guid")
  private String _guid= UuidFactory.createFormattedUuid();

  @Column(value = "name", multiByte = true)
  private String _name;

  @Column(value = "description", multiByte = true)
  private String _description;

  @Column(value = "type_handle", multiByte = true)
  private String _typeHandle;

  @Column(value = "integration_state")
  private IntegrationState _integrationState;

  /**
   * Holds ciphertext once the encryption upgrade has run, plain text before it; use the accessors
   * below rather than reading it directly.
   */
  @Column(value = "auth_password", multiByte = true)
  private String _authPassword;
  
  @Column(value = "data_source_batch_uid", multiByte = true)
  private String _dataSourceBatchUid;

  @Column(value = "batch_uid_prefix", multiByte = true)
  private String _batchUidPrefix = "";
  
  @Column(value="extended_data")
  private ExtendedData _extendedData = new ExtendedData();
  
  @Column(value = "log_level")
  private LogLevel _logLevel;
  
  @Column(value = "debug_log_level_expiration")
  private Calendar _debugLogLevelExpiration;
  

  @XmlTransient
  public String getGuid() {
    return _guid;
  }

  public void setGuid(String guid) {
    _guid = guid;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getDescription() {
    return _description;
  }

  public void setDescription(String description) {
    _description = description;
  }

  public String getTypeHandle() {
    return _typeHandle;
  }

  public void setTypeHandle(String typehandle) {
    _typeHandle = typehandle;
  }

  public IntegrationState getIntegrationState() {
    return _integrationState;
  }

  public void setIntegrationState(IntegrationState integrationState) {
    _integrationState = integrationState;
  }

  /**
   * Decrypts on every call; null or empty values come back unchanged. A decryption failure becomes
   * an unchecked RuntimeException naming the integration.
   */
  public String getAuthPassword() {
    try
    {
      return StringUtil.isEmpty(_authPassword) ? _authPassword : PasswordPropertyEncryptor.decrypt(_authPassword);
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new RuntimeException("The shared password could not be deencrypted for the integration " + _name, e);
    }
  }
  
  /**
   * If a property is encrypted - can be used to get encrypted
   * @return the encrypted password data 
   */
  public String getRawAuthPassword() {
    return _authPassword;
  }

  public void setAuthPassword(String authPassword) {
    try
    {
      // Encrypts only after the upgrade listener has run, so values set before it stay plain and
      // are encrypted by that listener in one pass.
      _authPassword = DataIntegrationUpgradeListener.hasUpgradeCompleted() ? PasswordPropertyEncryptor.encrypt(authPassword) : authPassword;
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new RuntimeException("The shared password could not be encrypted for the integration " + _name, e);
    }
  }

  /**
   * Set the raw auth password for use during upgrade. This will set the authPassword directly without encrypting it.
   * @param authPassword
   */
  public void setRawAuthPassword(String authPassword)
  {
    _authPassword = authPassword;
  }
  
  public String getDataSourceBatchUid() {
    return _dataSourceBatchUid;
  }

  public void setDataSourceBatchUid(String dataSourceBatchUid) {
    _dataSourceBatchUid = dataSourceBatchUid;
  }
  
  /**
   * @return the batchUid Prefix - defaults to an empty string.
   */
  public String getBatchUidPrefix() {
    return _batchUidPrefix == null ? "" : _batchUidPrefix;
  }

  /**
   * Sets the configured prefix for automated import batch UIDs.  If provided, the prefix will be used by processors
   * when automatically generating a BatchUid (e.g., batchUidPrefix-timestamp).
   * 
   * @param batchUidPrefix May be null, in which case the batchUidPrefix will be set to "".
   */
  public void setBatchUidPrefix(String batchUidPrefix) {
    // A null prefix is stored as "", keeping the empty-string default rule of getBatchUidPrefix.
    this._batchUidPrefix = batchUidPrefix == null ? "" : batchUidPrefix;
  }


  // ExtendedData methods
  public ExtendedData getExtendedData() {
    return this._extendedData;
  }

  public void setExtendedData(ExtendedData ed) {
    this._extendedData = ed;
  }
  

  /**
   * Persisted as single letters in declaration order: ACTIVE is "A", INACTIVE "I", LOG_ONLY "L".
   * Reordering constants or letters changes how stored rows are read.
   */
  @EnumValueMapping(values = { "A", "I", "L" })
  public static enum IntegrationState {
    ACTIVE,
    INACTIVE,
    LOG_ONLY
  }
  
  /**
   * Sets the override log level for this DI.
   * @param logLevel The log level override to set, or null to clear it.
   */
  public void setLogLevel(LogLevel logLevel)
  {
    _logLevel = logLevel;
  }
  
  
  /**
   * @return The log level override if there is one, null otherwise.
   */
  public LogLevel getLogLevel()
  {
    return _logLevel;
  }
  

  /**
   * Sets the debug log level expiration for this DI.
   * @param debugLogLevelExpiration The expiration time of DEBUG log level, or null if the log level should never expire from DEBUG.
   */
  public void setDebugLogLevelExpiration(Calendar debugLogLevelExpiration)
  {
    _debugLogLevelExpiration = debugLogLevelExpiration;
  }
  
  
  /**
   * @return The expiration time of the DEBUG log level if there is one, or null if this DI is not at DEBUG or never expires.
   */
  public Calendar getDebugLogLevelExpiration()
  {
    return _debugLogLevelExpiration;
  }
}
