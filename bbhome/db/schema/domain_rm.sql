-- Remove procedure of domain, called by DeleteProcedureQuery ("domain_rm(pk1)") when DomainDAO
-- deletes a domain; its administrators and collections cascade with the row.
CREATE OR REPLACE FUNCTION domain_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM domain WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
