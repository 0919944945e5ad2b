-- Named user maps (blackboard.platform.user.mapping.service.impl.UserMappingManagerImpl): whether
-- the map takes part in synchronizations and the extension point whose UserMappingSupport gives
-- the users' keys.
CREATE TABLE user_mapping_map (
  name           VARCHAR(255) PRIMARY KEY,
  enabled_ind    CHAR(1) NOT NULL DEFAULT 'Y',
  support_point  VARCHAR(255) NOT NULL
);
