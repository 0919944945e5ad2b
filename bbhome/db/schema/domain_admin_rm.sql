-- Remove procedure of domain_admin, called by DeleteProcedureQuery from
-- DomainAdminDAO.deleteByDomainIdAndUserId: all roles of the user in the domain.
CREATE OR REPLACE FUNCTION domain_admin_rm(p_domain_pk1 BIGINT, p_user_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM domain_admin WHERE domain_pk1 = p_domain_pk1 AND user_pk1 = p_user_pk1;
END;
$$ LANGUAGE plpgsql;
