-- Create procedure of institution_roles, called by InsertProcedureQuery ("{call institution_roles_cr(...)}")
-- when PortalRoleDbPersisterImpl saves a new PortalRole: the key as output, then the insert columns
-- of PortalRoleDbMap in map order.
CREATE OR REPLACE FUNCTION institution_roles_cr(OUT p_pk1 BIGINT, p_role_id VARCHAR, p_role_name VARCHAR,
                                                p_description VARCHAR, p_removable_ind VARCHAR,
                                                p_guest_ind VARCHAR, p_self_selectable_ind VARCHAR,
                                                p_data_src_pk1 BIGINT, p_row_status INTEGER)
AS $$
BEGIN
  INSERT INTO institution_roles (role_id, role_name, description, removable_ind, guest_ind,
                                 self_selectable_ind, data_src_pk1, row_status)
  VALUES (p_role_id, p_role_name, p_description, COALESCE(p_removable_ind, 'Y'), COALESCE(p_guest_ind, 'N'),
          COALESCE(p_self_selectable_ind, 'N'), p_data_src_pk1, COALESCE(p_row_status, 0))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
