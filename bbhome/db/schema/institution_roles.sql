-- Institution (portal) roles, mapped by blackboard.persist.role.impl.PortalRoleDbMap and read by
-- PortalRoleDbLoaderImpl and PortalRoleSearch. users.institution_roles_pk1 names a user's primary role.
CREATE TABLE institution_roles (
  pk1                  SERIAL PRIMARY KEY,
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  role_id              VARCHAR(100) NOT NULL UNIQUE,
  role_name            VARCHAR(255),
  description          VARCHAR(1000),
  removable_ind        CHAR(1) NOT NULL DEFAULT 'Y',
  guest_ind            CHAR(1) NOT NULL DEFAULT 'N',
  self_selectable_ind  CHAR(1) NOT NULL DEFAULT 'N',
  data_src_pk1         INTEGER,
  row_status           INTEGER NOT NULL DEFAULT 0
);

-- The default role (PortalRoleDbLoader.loadDefault looks for role id "STUDENT").
INSERT INTO institution_roles (role_id, role_name, description, removable_ind)
VALUES ('STUDENT', 'Student', 'Default institution role', 'N');
