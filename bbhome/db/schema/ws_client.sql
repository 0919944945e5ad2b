-- Clients of the web services (blackboard.platform.ws.WsClient): proxy tools and other programs,
-- known by vendor and program id, with the shared secret they log in with.
CREATE TABLE ws_client (
  pk1             SERIAL PRIMARY KEY,
  name            VARCHAR(255) NOT NULL,
  vendor_id       VARCHAR(255),
  program_id      VARCHAR(255),
  description     TEXT,
  url             VARCHAR(1024),
  shared_secret   VARCHAR(255),
  available_ind   CHAR(1) NOT NULL DEFAULT 'Y',
  log_status_ind  CHAR(1) NOT NULL DEFAULT 'N',
  service_name    VARCHAR(255)
);
