-- Web services and their configuration (blackboard.platform.ws.impl.WsServiceManagerImpl): file of
-- the deployed service, type (WsServiceManager.WebserviceType name), availability, where it logs
-- (PerService.LogType name) and its log verbosity (LogService.Verbosity level).
CREATE TABLE ws_service (
  pk1            SERIAL PRIMARY KEY,
  name           VARCHAR(255) NOT NULL UNIQUE,
  file_name      VARCHAR(255),
  type           VARCHAR(20) NOT NULL DEFAULT 'UNKNOWN',
  available_ind  CHAR(1) NOT NULL DEFAULT 'Y',
  log_type       VARCHAR(20) NOT NULL DEFAULT 'Common',
  log_level      INTEGER NOT NULL DEFAULT 4
);
