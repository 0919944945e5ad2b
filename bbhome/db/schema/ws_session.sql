-- Web service sessions (blackboard.platform.ws.WsSession); times in epoch milliseconds.
CREATE TABLE ws_session (
  session_id    VARCHAR(64) PRIMARY KEY,
  client_pk1    INTEGER,
  users_pk1     INTEGER,
  login_type    VARCHAR(10),
  login_time    BIGINT NOT NULL,
  expires_time  BIGINT NOT NULL
);
