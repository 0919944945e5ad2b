-- Notification settings of the notification store (InternalNotificationStoreManagerImpl):
-- nautilus_general_setting holds the general settings (NotificationGeneralSetting: attribute such
-- as EMAIL_SETTING or SMS_SETTING, level ADMIN/COURSE/USER, the course or user it is for, value);
-- nautilus_method_setting says whether a notification method (distributor key, e.g. EM, TM) is on
-- for a source and event type in a kind of course (COURSE/ORG), for everyone (users_pk1 null, the
-- administrator's setting) or for one user; nautilus_distributor_optout lists the users who
-- switched a distributor off (DistributorSetting).
CREATE SEQUENCE IF NOT EXISTS nautilus_general_setting_seq;
CREATE TABLE nautilus_general_setting (
  pk1              INTEGER PRIMARY KEY DEFAULT nextval('nautilus_general_setting_seq'),
  attribute        VARCHAR(50) NOT NULL,
  setting_level    VARCHAR(20) NOT NULL,
  crsmain_pk1      INTEGER,
  users_pk1        INTEGER,
  attribute_value  VARCHAR(1000),
  user_modifiable_ind CHAR(1) NOT NULL DEFAULT 'Y'
);

CREATE SEQUENCE IF NOT EXISTS nautilus_method_setting_seq;
CREATE TABLE nautilus_method_setting (
  pk1              INTEGER PRIMARY KEY DEFAULT nextval('nautilus_method_setting_seq'),
  distributor_key  VARCHAR(10) NOT NULL,
  source_type      VARCHAR(50) NOT NULL,
  event_type       VARCHAR(50) NOT NULL,
  context_type     VARCHAR(10) NOT NULL,
  users_pk1        INTEGER,
  enabled_ind      CHAR(1) NOT NULL DEFAULT 'Y'
);

CREATE SEQUENCE IF NOT EXISTS nautilus_distributor_optout_seq;
CREATE TABLE nautilus_distributor_optout (
  pk1              INTEGER PRIMARY KEY DEFAULT nextval('nautilus_distributor_optout_seq'),
  distributor_key  VARCHAR(10) NOT NULL,
  users_pk1        INTEGER NOT NULL,
  CONSTRAINT nautilus_distributor_optout_ak1 UNIQUE (distributor_key, users_pk1)
);

-- Notifications are on, e-mails go out one by one and SMS is offered, unless an administrator
-- changes it.
INSERT INTO nautilus_general_setting (attribute, setting_level, attribute_value) VALUES ('EMAIL_SETTING', 'ADMIN', 'I');
INSERT INTO nautilus_general_setting (attribute, setting_level, attribute_value) VALUES ('SMS_SETTING', 'ADMIN', 'Y');
