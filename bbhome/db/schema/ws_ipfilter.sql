-- IP filters of a web service (client_name null) or of one client of it, in priority order.
CREATE TABLE ws_ipfilter (
  pk1             SERIAL PRIMARY KEY,
  ws_service_pk1  INTEGER NOT NULL REFERENCES ws_service (pk1) ON DELETE CASCADE,
  client_name     VARCHAR(255),
  ip_address      VARCHAR(64) NOT NULL,
  subnet_mask     VARCHAR(64) NOT NULL,
  priority_order  INTEGER NOT NULL,
  allow_ind       CHAR(1) NOT NULL DEFAULT 'Y'
);
