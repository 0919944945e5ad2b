-- Design templates (blackboard.data.navigation.DesignTemplate, DesignTemplateDbMap): the defaults
-- that new courses or organizations take, one row per template_uid, loaded by
-- DesignTemplateDbLoaderImpl and written by DesignTemplateDbPersisterImpl. The columns are named
-- and typed as the course_main columns they give defaults for.
CREATE TABLE design_template (
  pk1                  SERIAL PRIMARY KEY,
  dtmodified           TIMESTAMP NOT NULL DEFAULT now(),
  template_uid         VARCHAR(255) NOT NULL,
  buttonstyles_pk1     BIGINT,
  locale               VARCHAR(1000),
  enroll_option        VARCHAR(30),
  duration             VARCHAR(30),
  pace                 VARCHAR(30),
  start_date           TIMESTAMP,
  end_date             TIMESTAMP,
  enroll_start_date    TIMESTAMP,
  enroll_access_code   VARCHAR(1000),
  banner_url           VARCHAR(1000),
  navigation_style     VARCHAR(30),
  textcolor            VARCHAR(1000),
  background_color     VARCHAR(1000),
  default_content_view VARCHAR(30),
  course_view_option   VARCHAR(30),
  abs_limit            BIGINT,
  soft_limit           BIGINT,
  upload_limit         BIGINT,
  days_of_use          INTEGER,
  fee                  DOUBLE PRECISION,
  collapsible_ind      CHAR(1),
  allow_guest_ind      CHAR(1),
  allow_observer_ind   CHAR(1),
  lockout_ind          CHAR(1),
  desc_page_ind        CHAR(1),
  available_ind        CHAR(1) NOT NULL DEFAULT 'Y',
  CONSTRAINT design_template_ak1 UNIQUE (template_uid)
);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION design_template_cr(OUT p_pk1 BIGINT, p_template_uid VARCHAR, p_buttonstyles_pk1 BIGINT,
    p_locale VARCHAR, p_enroll_option VARCHAR, p_duration VARCHAR, p_pace VARCHAR, p_start_date TIMESTAMP,
    p_end_date TIMESTAMP, p_enroll_start_date TIMESTAMP, p_enroll_access_code VARCHAR, p_banner_url VARCHAR,
    p_navigation_style VARCHAR, p_textcolor VARCHAR, p_background_color VARCHAR, p_default_content_view VARCHAR,
    p_course_view_option VARCHAR, p_abs_limit BIGINT, p_soft_limit BIGINT, p_upload_limit BIGINT,
    p_days_of_use INTEGER, p_fee DOUBLE PRECISION, p_collapsible_ind VARCHAR, p_allow_guest_ind VARCHAR,
    p_allow_observer_ind VARCHAR, p_lockout_ind VARCHAR, p_desc_page_ind VARCHAR, p_available_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO design_template (template_uid, buttonstyles_pk1, locale, enroll_option, duration, pace, start_date,
                               end_date, enroll_start_date, enroll_access_code, banner_url, navigation_style,
                               textcolor, background_color, default_content_view, course_view_option, abs_limit,
                               soft_limit, upload_limit, days_of_use, fee, collapsible_ind, allow_guest_ind,
                               allow_observer_ind, lockout_ind, desc_page_ind, available_ind)
  VALUES (p_template_uid, p_buttonstyles_pk1, p_locale, p_enroll_option, p_duration, p_pace, p_start_date,
          p_end_date, p_enroll_start_date, p_enroll_access_code, p_banner_url, p_navigation_style, p_textcolor,
          p_background_color, p_default_content_view, p_course_view_option, p_abs_limit, p_soft_limit,
          p_upload_limit, p_days_of_use, p_fee, p_collapsible_ind, p_allow_guest_ind, p_allow_observer_ind,
          p_lockout_ind, p_desc_page_ind, COALESCE(p_available_ind, 'Y'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
