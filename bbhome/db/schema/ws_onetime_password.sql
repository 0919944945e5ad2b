-- One-time passwords of the web services, each accepted once before it expires (epoch ms).
CREATE TABLE ws_onetime_password (
  password      VARCHAR(255) PRIMARY KEY,
  expires_time  BIGINT NOT NULL
);
