-- Create procedure of peer_service, called by InsertProcedureQuery ("{call peer_service_cr(...)}")
-- when SimpleDAO persists a new PeerService: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION peer_service_cr(OUT p_pk1 BIGINT, p_node_id VARCHAR, p_service_id VARCHAR,
                                           p_payload VARCHAR, p_manual_delete_ind VARCHAR,
                                           p_last_seen TIMESTAMP)
AS $$
BEGIN
  INSERT INTO peer_service (node_id, service_id, payload, manual_delete_ind, last_seen)
  VALUES (p_node_id, p_service_id, p_payload, COALESCE(p_manual_delete_ind, 'N'), COALESCE(p_last_seen, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
