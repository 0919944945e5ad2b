-- Create procedure of domain_admin, called by InsertProcedureQuery when DomainAdminDAO persists a
-- new DomainAdmin: the key as output, then the insert columns of DomainAdminDbMap in map order.
CREATE OR REPLACE FUNCTION domain_admin_cr(OUT p_pk1 BIGINT, p_domain_pk1 BIGINT, p_user_pk1 BIGINT,
                                           p_system_role VARCHAR)
AS $$
BEGIN
  INSERT INTO domain_admin (domain_pk1, user_pk1, system_role)
  VALUES (p_domain_pk1, p_user_pk1, p_system_role)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
