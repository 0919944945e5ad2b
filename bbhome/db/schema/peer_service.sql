-- Services registered by the application nodes for peer discovery, mapped by
-- blackboard.platform.discovery.PeerService (PeerServiceDAO, queries/discovery/peer_service_db_specific.xml).
-- One row per node and service; the node's heartbeat keeps last_seen current.
CREATE SEQUENCE IF NOT EXISTS peer_service_seq;
CREATE TABLE peer_service (
  pk1                INTEGER PRIMARY KEY DEFAULT nextval('peer_service_seq'),
  node_id            VARCHAR(255) NOT NULL,
  service_id         VARCHAR(255) NOT NULL,
  payload            VARCHAR(4000) NOT NULL,
  manual_delete_ind  CHAR(1) NOT NULL DEFAULT 'N',
  last_seen          TIMESTAMP NOT NULL DEFAULT now()
);
CREATE UNIQUE INDEX peer_service_node_service_ix ON peer_service (node_id, service_id);
CREATE INDEX peer_service_service_ix ON peer_service (service_id);
