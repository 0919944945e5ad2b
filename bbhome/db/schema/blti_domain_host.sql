-- Host names of LTI tool provider domains (blackboard.data.blti.BasicLTIDomainHost,
-- BasicLTIDomainHostDAO); blti_domain_config_pk1 is the owning BasicLTIDomainConfig.
CREATE TABLE blti_domain_host (
  pk1                    SERIAL PRIMARY KEY,
  blti_domain_config_pk1 INTEGER,
  domain_name            VARCHAR(255) NOT NULL,
  primary_ind            CHAR(1) NOT NULL DEFAULT 'N'
);
CREATE INDEX blti_domain_host_domain_ie ON blti_domain_host (domain_name);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION blti_domain_host_cr(OUT p_pk1 BIGINT, p_blti_domain_config_pk1 BIGINT,
                                               p_domain_name VARCHAR, p_primary_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO blti_domain_host (blti_domain_config_pk1, domain_name, primary_ind)
  VALUES (p_blti_domain_config_pk1, p_domain_name, COALESCE(p_primary_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
