-- Registered proxy tools (blackboard.platform.proxytool.dao.ProxyTool, ProxyToolManagerImpl): the
-- web service client they log in as, state flags, the base URLs events are posted to, and how
-- outgoing messages are signed.
CREATE TABLE proxy_tools (
  pk1                        SERIAL PRIMARY KEY,
  ws_client_pk1              INTEGER,
  active_ind                 CHAR(1) NOT NULL DEFAULT 'Y',
  available_ind              CHAR(1) NOT NULL DEFAULT 'Y',
  pending_events_ind         CHAR(1) NOT NULL DEFAULT 'N',
  baseurl                    VARCHAR(1024),
  ssl_baseurl                VARCHAR(1024),
  server_to_server_baseurl   VARCHAR(1024),
  our_guid                   VARCHAR(255),
  bundle                     TEXT,
  digest_algorithm           VARCHAR(30),
  lti_version                VARCHAR(30),
  outbound_message_security  VARCHAR(64)
);
