-- Install and upgrade history of the installation (blackboard.platform.install.impl.SystemHistoryManagerImpl).
CREATE SEQUENCE IF NOT EXISTS system_history_seq;
CREATE TABLE system_history (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('system_history_seq'),
  version         VARCHAR(64) NOT NULL,
  action          VARCHAR(32) NOT NULL,
  date_installed  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
