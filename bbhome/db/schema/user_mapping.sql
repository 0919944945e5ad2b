-- The key of a user in an outside system within a user map, with the mapping's state
-- (UserMapping.MappingState name) and synchronization status (UserMapping.SynchStatus name).
CREATE TABLE user_mapping (
  map_name       VARCHAR(255) NOT NULL REFERENCES user_mapping_map (name) ON DELETE CASCADE,
  users_pk1      INTEGER NOT NULL,
  mapping_key    VARCHAR(255),
  mapping_state  VARCHAR(20) NOT NULL,
  synch_status   VARCHAR(20) NOT NULL,
  PRIMARY KEY (map_name, users_pk1)
);
