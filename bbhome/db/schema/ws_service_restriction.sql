-- Restricted operations of a web service (PerService.RestrictionType name); operations not listed
-- are allowed.
CREATE TABLE ws_service_restriction (
  ws_service_pk1  INTEGER NOT NULL REFERENCES ws_service (pk1) ON DELETE CASCADE,
  operation       VARCHAR(255) NOT NULL,
  restriction     VARCHAR(30) NOT NULL,
  PRIMARY KEY (ws_service_pk1, operation)
);
