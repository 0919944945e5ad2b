-- LTI tool provider domains (blackboard.data.blti.BasicLTIDomainConfig, BasicLTIDomainConfigDAO;
-- saved by BasicLTIDomainConfigManagerImpl): the key, secret and launch settings of the tools on a
-- domain, whose host names are the rows of blti_domain_host (blti_domain_config_pk1), one of them
-- primary. The enum columns hold the codes of their @EnumValueMapping (config_status A/E/N,
-- send_user_data N/S/Y, lti_type 1/2/A/3); the splash message is text plus its type.
CREATE TABLE blti_domain_config (
  pk1                    SERIAL PRIMARY KEY,
  auth_key               VARCHAR(255),
  auth_secret            VARCHAR(255),
  config_status          CHAR(1) NOT NULL DEFAULT 'N',
  send_user_data         CHAR(1) NOT NULL DEFAULT 'N',
  user_role_ind          CHAR(1) NOT NULL DEFAULT 'N',
  user_name_ind          CHAR(1) NOT NULL DEFAULT 'N',
  user_email_ind         CHAR(1) NOT NULL DEFAULT 'N',
  batch_uid_ind          CHAR(1) NOT NULL DEFAULT 'N',
  splash_ind             CHAR(1) NOT NULL DEFAULT 'N',
  splash_msg             TEXT,
  splash_msg_type        VARCHAR(10),
  custom_parameters      TEXT,
  uuid_ind               CHAR(1) NOT NULL DEFAULT 'Y',
  lti_type               VARCHAR(10) NOT NULL DEFAULT '1',
  membership_service_ind CHAR(1) NOT NULL DEFAULT 'N',
  client_id              VARCHAR(255),
  name                   VARCHAR(333),
  description            VARCHAR(4000),
  deployment_id          VARCHAR(255),
  public_key             TEXT,
  algorithm              VARCHAR(50),
  grade_service_ind      CHAR(1) NOT NULL DEFAULT 'N',
  init_login_url         VARCHAR(2000),
  redirect_url           VARCHAR(2000)
);
CREATE INDEX blti_domain_config_client_ie ON blti_domain_config (client_id);
CREATE INDEX blti_domain_config_deployment_ie ON blti_domain_config (deployment_id);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION blti_domain_config_cr(OUT p_pk1 BIGINT, p_auth_key VARCHAR, p_auth_secret VARCHAR,
    p_config_status VARCHAR, p_send_user_data VARCHAR, p_user_role_ind VARCHAR, p_user_name_ind VARCHAR,
    p_user_email_ind VARCHAR, p_batch_uid_ind VARCHAR, p_splash_ind VARCHAR, p_splash_msg TEXT,
    p_splash_msg_type VARCHAR, p_custom_parameters TEXT, p_uuid_ind VARCHAR, p_lti_type VARCHAR,
    p_membership_service_ind VARCHAR, p_client_id VARCHAR, p_name VARCHAR, p_description VARCHAR,
    p_deployment_id VARCHAR, p_public_key TEXT, p_algorithm VARCHAR, p_grade_service_ind VARCHAR,
    p_init_login_url VARCHAR, p_redirect_url VARCHAR)
AS $$
BEGIN
  INSERT INTO blti_domain_config (auth_key, auth_secret, config_status, send_user_data, user_role_ind,
                                  user_name_ind, user_email_ind, batch_uid_ind, splash_ind, splash_msg,
                                  splash_msg_type, custom_parameters, uuid_ind, lti_type,
                                  membership_service_ind, client_id, name, description, deployment_id,
                                  public_key, algorithm, grade_service_ind, init_login_url, redirect_url)
  VALUES (p_auth_key, p_auth_secret, COALESCE(p_config_status, 'N'), COALESCE(p_send_user_data, 'N'),
          COALESCE(p_user_role_ind, 'N'), COALESCE(p_user_name_ind, 'N'), COALESCE(p_user_email_ind, 'N'),
          COALESCE(p_batch_uid_ind, 'N'), COALESCE(p_splash_ind, 'N'), p_splash_msg, p_splash_msg_type,
          p_custom_parameters, COALESCE(p_uuid_ind, 'Y'), COALESCE(p_lti_type, '1'),
          COALESCE(p_membership_service_ind, 'N'), p_client_id, p_name, p_description, p_deployment_id,
          p_public_key, p_algorithm, COALESCE(p_grade_service_ind, 'N'), p_init_login_url, p_redirect_url)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
