-- One-time tickets sent to proxy tools with each event (WsServiceManager.generateInboundTicket),
-- with the user they were made for; a tool opens a web service session with one.
CREATE TABLE ws_inbound_ticket (
  ticket        VARCHAR(64) PRIMARY KEY,
  users_pk1     INTEGER,
  expires_time  BIGINT NOT NULL
);
