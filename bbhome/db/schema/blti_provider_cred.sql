-- Keys and secrets of LTI tool providers that call back into the platform
-- (blackboard.data.blti.BasicLTIProviderCredential, BasicLTIProviderCredentialDAO), stored by
-- BasicLTILauncher when it caches launch credentials and read by BasicLTIKeySecretResolverImpl,
-- and the callback permissions granted to each (BasicLTIProviderCredPermission).
CREATE TABLE blti_provider_cred (
  pk1          SERIAL PRIMARY KEY,
  cred_key     VARCHAR(255) NOT NULL,
  cred_secret  VARCHAR(255),
  domain       VARCHAR(255)
);
CREATE INDEX blti_provider_cred_key_ie ON blti_provider_cred (cred_key);

CREATE TABLE blti_provider_cred_perm (
  pk1                     SERIAL PRIMARY KEY,
  blti_provider_cred_pk1  INTEGER NOT NULL REFERENCES blti_provider_cred (pk1) ON DELETE CASCADE,
  permission              VARCHAR(255) NOT NULL
);

-- Create procedures called by InsertProcedureQuery when SimpleDAO persists new rows: the insert
-- columns in map order, the key as output.
CREATE OR REPLACE FUNCTION blti_provider_cred_cr(OUT p_pk1 BIGINT, p_cred_key VARCHAR, p_cred_secret VARCHAR,
                                                 p_domain VARCHAR)
AS $$
BEGIN
  INSERT INTO blti_provider_cred (cred_key, cred_secret, domain)
  VALUES (p_cred_key, p_cred_secret, p_domain)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION blti_provider_cred_perm_cr(OUT p_pk1 BIGINT, p_blti_provider_cred_pk1 BIGINT,
                                                      p_permission VARCHAR)
AS $$
BEGIN
  INSERT INTO blti_provider_cred_perm (blti_provider_cred_pk1, permission)
  VALUES (p_blti_provider_cred_pk1, p_permission)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
