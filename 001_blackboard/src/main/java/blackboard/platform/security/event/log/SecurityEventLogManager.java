package blackboard.platform.security.event.log;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows registration of SecurityEvent types to log files. Facilitates
 * segregation of events in different log files.
 */
public class SecurityEventLogManager
{
  /**
   * Factory used to get SecurityEventLogManager instance.
   */
  public static final IFactory<SecurityEventLogManager> Factory = 
      SingletonFactory.getFactory(new SecurityEventLogManager());
  
  private static final String SECURE_LOGFILE = "logs/bb-security-log.txt";

  /**
   * List of events registered to bb-security-log.txt
   */
  private static final SecurityEventCode[] SECURE_CODE_LIST = {
      SecurityEventCode.MaliciousFileDetected,
      SecurityEventCode.MaliciousFileDeleted,
      SecurityEventCode.MaliciousFileScanStart,
      SecurityEventCode.MaliciousFileScanEnd,
      SecurityEventCode.InvalidXSSNonce,
      SecurityEventCode.InvalidUrlRedirect,
      SecurityEventCode.UrlRedirectWhitelistAdd,
      SecurityEventCode.UrlRedirectWhitelistRemove,
      SecurityEventCode.InvalidResourceLink,      
      SecurityEventCode.InvalidInlineReceipt,
      SecurityEventCode.WhitelistViolation,
      SecurityEventCode.InvalidInputDetected,
      SecurityEventCode.InvalidPkIdDetected,
      SecurityEventCode.ProblemProcessingFile,
      SecurityEventCode.ResourceForbidden,
      SecurityEventCode.UnauthorizedAccessAttempted };

  /**
   * Keyed by the numeric event code, not the type object; several codes may map to the same
   * SecurityEventLogger instance.
   */
  private Map<Integer, SecurityEventLogger> _loggers = new HashMap<>();
  
  // security eventTypes that reside in bb-security-log.txt
  static {
    // The static block runs after Factory is initialized because static initializers execute in
    // textual order; moving it above Factory would make this instance lookup see an uninitialized
    // field.
    SecurityEventLogManager mgr = SecurityEventLogManager.Factory
        .getInstance();
    SecurityEventManager eMgr = SecurityEventManager.Factory.getInstance();
    // A failed registration for one code is logged and skipped, so the remaining codes still get
    // registered.
    for (SecurityEventCode code : SECURE_CODE_LIST) {
      try {
        mgr.registerLogger(eMgr.getType(code), getLogName());
      } catch (BbSecurityException e) {
        String msg = "Failed to register logger with code [%d] due to exception";
        LogServiceFactory.getInstance().logError(
            String.format(msg, code.getCode()), e);
      }
    }
  }

  public static String getLogName() 
  {
    return SECURE_LOGFILE;
  };

  /**
   * Logs security event to appropriate logfile otherwise logErrors.
   */
  public void logSecurityEvent(SecurityEvent event)
  {
    // An event whose type was never registered, or whose logger has no name, is reported to the
    // general error log instead of being dropped silently.
    SecurityEventLogger logger = getLogger(event);
    if (logger != null && !StringUtil.isEmpty(logger.getLogName())) {
      logger.logSecurityEvent(event);
    } else {
      LogServiceFactory.getInstance().logError(
          String.format(
              "Failed to log SecurityEvent due to missing log registration [%s]",
              event.toString()));
    }
  }

  /**
   * Registers the named log to SecurityEvent corresponding to type parameter.
   * Shared logs between SecurityEvents supported. Subsequent registration to
   * an already registered SecurityEventType attempts to set the logger's log
   * name, which fails if the name is already set. Empty log names are ignored.
   */
  public void registerLogger(SecurityEventType type, String logName)
      throws BbSecurityException
  {
    // Null or empty names return before the map is touched, so such a call leaves any existing
    // registration unchanged.
    if (StringUtil.isEmpty(logName)) {
      return;
    }

    int code = type.getCode();
    SecurityEventLogger logger = null;

    // For a new code, reuse a logger already bound to the same log name so that one file is
    // written by a single logger rather than by competing writers.
    if (!_loggers.containsKey(code)) {
      // loggers have a one to one relationship with log files;
      for (SecurityEventLogger lgr : _loggers.values()) {
        if (logName.equals(lgr.getLogName())) {
          logger = lgr;
          break;
        }
      }
      if (logger == null) {
        logger = new SecurityEventLogger(logName);
      }

      _loggers.put(code, logger);
    } else {
      // For an already registered code, setLogName throws BbSecurityException when the logger
      // already has a name, even an identical one, so re-registering a named logger always fails.
      logger = _loggers.get(code);
      logger.setLogName(logName);
    }
  }

  /**
   * Removes SecurityEventType from its event log file.
   */
  public void unregisterLogger(SecurityEventType type)
  {
    int code = type.getCode();
    // Unregistering an unknown code is a no-op; a logger shared with other codes stays in use by
    // them.
    if (_loggers.containsKey(code)) {
      _loggers.remove(code);
    }
  }

  /**
   * Retrieves the handling logger bound to this SecurityEventType.
   */
  public SecurityEventLogger getLogger(SecurityEventType type)
  {
    int code = type.getCode();
    return _loggers.get(code);
  }

  /**
   * Retrieves the logger for a SecurityEvent by using the SecurityEventType.
   */
  private SecurityEventLogger getLogger(SecurityEvent event)
  {
    return this.getLogger(event.getEventType());
  }
}
