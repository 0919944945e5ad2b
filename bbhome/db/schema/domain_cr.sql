-- Create procedure of domain, called by InsertProcedureQuery ("{call domain_cr(...)}") when DomainDAO
-- persists a new Domain: the key as output, then the insert columns of DomainDbMap in map order.
CREATE OR REPLACE FUNCTION domain_cr(OUT p_pk1 BIGINT, p_batch_uid VARCHAR, p_title VARCHAR,
                                     p_default_ind VARCHAR, p_manual_ind VARCHAR,
                                     p_description VARCHAR, p_home_url VARCHAR)
AS $$
BEGIN
  INSERT INTO domain (batch_uid, title, default_ind, manual_ind, description, home_url)
  VALUES (p_batch_uid, p_title, COALESCE(p_default_ind, 'N'), COALESCE(p_manual_ind, 'N'), p_description, p_home_url)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
