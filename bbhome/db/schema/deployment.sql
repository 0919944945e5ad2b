-- Deployments of instruments such as surveys (blackboard.platform.deployment.Deployment, mapped by
-- DeploymentMappingFactory: written to deployment, read from deployment_stats_vw with the counts of
-- deployment_recipient). Status: CR created, DP deployed, CO complete.
CREATE TABLE deployment (
  pk1                        SERIAL PRIMARY KEY,
  work_ctx_pk1               INTEGER,
  parent_deployment_pk1      INTEGER REFERENCES deployment (pk1) ON DELETE SET NULL,
  name                       VARCHAR(333),
  description                VARCHAR(4000),
  instrument_type            VARCHAR(64),
  collection_key             VARCHAR(255),
  status                     VARCHAR(2) NOT NULL DEFAULT 'CR',
  start_date                 TIMESTAMP,
  end_date                   TIMESTAMP,
  scheduled_start_date       TIMESTAMP,
  scheduled_end_date         TIMESTAMP,
  already_submitted_msg      TEXT,
  already_submitted_tft      CHAR(1),
  not_available_msg          TEXT,
  not_available_tft          CHAR(1),
  submitted_msg              TEXT,
  submitted_tft              CHAR(1),
  course_announce_subj       VARCHAR(333),
  course_announce_msg        TEXT,
  course_announce_tft        CHAR(1),
  course_announce_link_msg   VARCHAR(1000),
  system_announce_subj       VARCHAR(333),
  system_announce_msg        TEXT,
  system_announce_tft        CHAR(1),
  system_announce_link_msg   VARCHAR(1000),
  email_announce_msg         TEXT,
  email_announce_subj        VARCHAR(333),
  email_announce_from        VARCHAR(255),
  email_announce_link_msg    VARCHAR(1000),
  is_anonymous               CHAR(1) NOT NULL DEFAULT 'N',
  is_course_announce         CHAR(1) NOT NULL DEFAULT 'N',
  is_email_deploy            CHAR(1) NOT NULL DEFAULT 'N',
  create_ctxt_list           CHAR(1) NOT NULL DEFAULT 'N',
  is_perm_system_announce    CHAR(1) NOT NULL DEFAULT 'N',
  is_perm_course_announce    CHAR(1) NOT NULL DEFAULT 'N',
  is_sys_announce            CHAR(1) NOT NULL DEFAULT 'N',
  course_deployment_ind      CHAR(1) NOT NULL DEFAULT 'N',
  org_deployment_ind         CHAR(1) NOT NULL DEFAULT 'N',
  user_deployment_ind        CHAR(1) NOT NULL DEFAULT 'N',
  unavail_course_org_ind     CHAR(1) NOT NULL DEFAULT 'N',
  report_distrib_ind         CHAR(1) NOT NULL DEFAULT 'N',
  report_distrib_start_date  TIMESTAMP,
  report_distrib_end_date    TIMESTAMP,
  dtmodified                 TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
CREATE INDEX deployment_collection_ie ON deployment (collection_key);

-- The recipients of a deployment: a course member (crsmain_pk1 and users_pk1) or a user; responded_ind
-- turns Y when the recipient submitted a response.
CREATE TABLE deployment_recipient (
  pk1             SERIAL PRIMARY KEY,
  deployment_pk1  INTEGER NOT NULL REFERENCES deployment (pk1) ON DELETE CASCADE,
  crsmain_pk1     INTEGER REFERENCES course_main (pk1) ON DELETE CASCADE,
  users_pk1       INTEGER REFERENCES users (pk1) ON DELETE CASCADE,
  responded_ind   CHAR(1) NOT NULL DEFAULT 'N'
);
CREATE INDEX deployment_recipient_dep_ie ON deployment_recipient (deployment_pk1);

-- Every deployment column with the number of its recipients and of their responses.
CREATE VIEW deployment_stats_vw AS
SELECT d.*,
       (SELECT COUNT(*) FROM deployment_recipient r WHERE r.deployment_pk1 = d.pk1 AND r.responded_ind = 'Y')
         AS response_count,
       (SELECT COUNT(*) FROM deployment_recipient r WHERE r.deployment_pk1 = d.pk1) AS recipient_count
FROM deployment d;
