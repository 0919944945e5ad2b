-- Data integrations (SIS feeds) of the installation (blackboard.platform.dataintegration.DataIntegration,
-- DataIntegrationManagerImpl). auth_password holds the shared password, encrypted once
-- DataIntegrationUpgradeListener has run.
CREATE SEQUENCE IF NOT EXISTS data_intgr_seq;
CREATE TABLE data_intgr (
  pk1                         INTEGER PRIMARY KEY DEFAULT nextval('data_intgr_seq'),
  guid                        VARCHAR(64) NOT NULL,
  name                        VARCHAR(333),
  description                 VARCHAR(4000),
  type_handle                 VARCHAR(255),
  integration_state           VARCHAR(50),
  auth_password               VARCHAR(1000),
  data_source_batch_uid       VARCHAR(256),
  batch_uid_prefix            VARCHAR(256),
  extended_data               TEXT,
  log_level                   VARCHAR(50),
  debug_log_level_expiration  TIMESTAMP,
  UNIQUE (guid)
);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new integration.
CREATE OR REPLACE FUNCTION data_intgr_cr(p_guid VARCHAR, p_name VARCHAR, p_description VARCHAR,
    p_type_handle VARCHAR, p_integration_state VARCHAR, p_auth_password VARCHAR, p_data_source_batch_uid VARCHAR,
    p_batch_uid_prefix VARCHAR, p_extended_data VARCHAR, p_log_level VARCHAR,
    p_debug_log_level_expiration TIMESTAMP, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO data_intgr (guid, name, description, type_handle, integration_state, auth_password,
                          data_source_batch_uid, batch_uid_prefix, extended_data, log_level,
                          debug_log_level_expiration)
  VALUES (p_guid, p_name, p_description, p_type_handle, p_integration_state, p_auth_password,
          p_data_source_batch_uid, p_batch_uid_prefix, p_extended_data, p_log_level, p_debug_log_level_expiration)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
