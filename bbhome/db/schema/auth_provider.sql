-- Authentication providers, read by blackboard.platform.authentication.impl.AuthenticationProviderManagerExImpl.
-- handle: 'learn' = the built-in username and password check, 'legacy' = the authentication that
-- bbconfig.auth.type selects. As shipped, the legacy provider is the enabled one.
CREATE TABLE auth_provider (
  pk1          SERIAL PRIMARY KEY,
  name         VARCHAR(255) NOT NULL,
  handle       VARCHAR(64) NOT NULL UNIQUE,
  enabled_ind  CHAR(1) NOT NULL DEFAULT 'N',
  position     INTEGER NOT NULL DEFAULT 0
);
INSERT INTO auth_provider (name, handle, enabled_ind, position) VALUES ('Platform', 'learn', 'N', 1);
INSERT INTO auth_provider (name, handle, enabled_ind, position) VALUES ('Legacy', 'legacy', 'Y', 2);

-- The authentication log, mapped by blackboard.platform.authentication.AuthenticationLogEntry
-- (event_type is the ordinal of blackboard.platform.authentication.EventType).
CREATE TABLE auth_provider_log (
  pk1                 SERIAL PRIMARY KEY,
  auth_provider_pk1   INTEGER REFERENCES auth_provider (pk1),
  log_date            TIMESTAMP NOT NULL DEFAULT now(),
  event_type          INTEGER NOT NULL,
  username            VARCHAR(255),
  log_message         VARCHAR(4000),
  ip_address          VARCHAR(255),
  user_agent          VARCHAR(1024),
  destination_server  VARCHAR(255),
  appserver_id        VARCHAR(255)
);
CREATE INDEX auth_provider_log_date_ie ON auth_provider_log (auth_provider_pk1, log_date);

-- Event counts of the authentication log per provider, mapped by
-- blackboard.platform.authentication.AuthenticationProviderLogCounts.
CREATE TABLE auth_provider_log_counts (
  pk1                    SERIAL PRIMARY KEY,
  auth_provider_pk1      INTEGER REFERENCES auth_provider (pk1),
  login_count            INTEGER NOT NULL DEFAULT 0,
  failed_username_count  INTEGER NOT NULL DEFAULT 0,
  failed_password_count  INTEGER NOT NULL DEFAULT 0,
  logout_count           INTEGER NOT NULL DEFAULT 0,
  expire_count           INTEGER NOT NULL DEFAULT 0,
  error_count            INTEGER NOT NULL DEFAULT 0,
  info_count             INTEGER NOT NULL DEFAULT 0,
  login_created_count    INTEGER NOT NULL DEFAULT 0,
  last_entry             TIMESTAMP,
  last_clear             TIMESTAMP
);
INSERT INTO auth_provider_log_counts (auth_provider_pk1) SELECT pk1 FROM auth_provider;
INSERT INTO auth_provider_log_counts (auth_provider_pk1) VALUES (NULL);

-- Inserts an authentication log entry (InsertProcedureQuery of AuthenticationLogEntry's map; the
-- generated pk1 is the output).
CREATE FUNCTION auth_provider_log_cr(OUT p_pk1 BIGINT, p_auth_provider_pk1 BIGINT, p_log_date TIMESTAMP,
                                     p_event_type INTEGER, p_username VARCHAR, p_log_message VARCHAR,
                                     p_ip_address VARCHAR, p_user_agent VARCHAR, p_destination_server VARCHAR,
                                     p_appserver_id VARCHAR) AS $$
  INSERT INTO auth_provider_log (auth_provider_pk1, log_date, event_type, username, log_message, ip_address,
                                 user_agent, destination_server, appserver_id)
  VALUES (p_auth_provider_pk1, COALESCE(p_log_date, now()), p_event_type, p_username, p_log_message, p_ip_address,
          p_user_agent, p_destination_server, p_appserver_id)
  RETURNING pk1::BIGINT
$$ LANGUAGE SQL;
