-- LTI tool placements (blackboard.data.blti.BasicLTIPlacement, BasicLTIPlacementDAO): a tool link
-- offered to courses under a unique handle, optionally tied to a domain config and an LTI message.
CREATE TABLE blti_placement (
  pk1                    SERIAL PRIMARY KEY,
  allow_grading_ind      CHAR(1) NOT NULL DEFAULT 'N',
  blti_domain_config_pk1 INTEGER,
  lti_message_pk1        INTEGER,
  name                   VARCHAR(255),
  description            VARCHAR(4000),
  icon                   VARCHAR(1000),
  handle                 VARCHAR(255) NOT NULL UNIQUE,
  type                   VARCHAR(50),
  url                    VARCHAR(2000),
  auth_key               VARCHAR(255),
  auth_secret            VARCHAR(255),
  custom_parameters      TEXT,
  available_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  launch_new_window      CHAR(1) NOT NULL DEFAULT 'N',
  author_pk1             INTEGER,
  instructor_created_ind CHAR(1) NOT NULL DEFAULT 'N',
  auto_created_ind       CHAR(1) NOT NULL DEFAULT 'N',
  allow_students_ind     CHAR(1) NOT NULL DEFAULT 'N'
);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION blti_placement_cr(OUT p_pk1 BIGINT, p_allow_grading_ind VARCHAR,
    p_blti_domain_config_pk1 BIGINT, p_lti_message_pk1 BIGINT, p_name VARCHAR, p_description VARCHAR,
    p_icon VARCHAR, p_handle VARCHAR, p_type VARCHAR, p_url VARCHAR, p_auth_key VARCHAR,
    p_auth_secret VARCHAR, p_custom_parameters TEXT, p_available_ind VARCHAR, p_launch_new_window VARCHAR,
    p_author_pk1 BIGINT, p_instructor_created_ind VARCHAR, p_auto_created_ind VARCHAR,
    p_allow_students_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO blti_placement (allow_grading_ind, blti_domain_config_pk1, lti_message_pk1, name, description,
                              icon, handle, type, url, auth_key, auth_secret, custom_parameters, available_ind,
                              launch_new_window, author_pk1, instructor_created_ind, auto_created_ind,
                              allow_students_ind)
  VALUES (COALESCE(p_allow_grading_ind, 'N'), p_blti_domain_config_pk1, p_lti_message_pk1, p_name,
          p_description, p_icon, p_handle, p_type, p_url, p_auth_key, p_auth_secret, p_custom_parameters,
          COALESCE(p_available_ind, 'Y'), COALESCE(p_launch_new_window, 'N'), p_author_pk1,
          COALESCE(p_instructor_created_ind, 'N'), COALESCE(p_auto_created_ind, 'N'),
          COALESCE(p_allow_students_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
