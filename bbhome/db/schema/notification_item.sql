-- Stored notifications (blackboard.platform.nautilus.internal.NotificationItem), written by the
-- notification store (InternalNotificationStoreManagerImpl) and purged per closed course by
-- NotificationItemDAO; and their senders and receivers (notification_item_recipient,
-- NotificationItemRecipient: recipient_type S/R, status UNPROCESSED/NOTIFIED/NEUTER).
-- A notification is identified by its source: source_id ("[data type]:[external id]" or the
-- external id), source_type (the module, e.g. AN, CO, GB) and event_type.
CREATE SEQUENCE IF NOT EXISTS notification_item_seq;
CREATE TABLE notification_item (
  pk1                      INTEGER PRIMARY KEY DEFAULT nextval('notification_item_seq'),
  crsmain_pk1              INTEGER,
  title                    VARCHAR(1000),
  owner_users_pk1          INTEGER,
  parent_id                VARCHAR(255),
  source_id                VARCHAR(255) NOT NULL,
  source_type              VARCHAR(50) NOT NULL,
  event_type               VARCHAR(50) NOT NULL,
  course_contents_pk1      INTEGER,
  parent_content_pk1       INTEGER,
  date_added               TIMESTAMP,
  start_date               TIMESTAMP,
  due_date                 TIMESTAMP,
  end_date                 TIMESTAMP,
  important_ind            CHAR(1) NOT NULL DEFAULT 'N',
  can_replace_ind          CHAR(1) NOT NULL DEFAULT 'Y',
  override_settings_ind    CHAR(1) NOT NULL DEFAULT 'N',
  item_type                VARCHAR(20),
  default_sender_status    VARCHAR(20),
  default_receiver_status  VARCHAR(20),
  data_pending_ind         CHAR(1) NOT NULL DEFAULT 'N',
  uuid                     VARCHAR(64),
  deleted_ind              CHAR(1) NOT NULL DEFAULT 'N',
  dtcreated                TIMESTAMP NOT NULL DEFAULT now(),
  dtmodified               TIMESTAMP NOT NULL DEFAULT now(),
  CONSTRAINT notification_item_ak1 UNIQUE (source_id, source_type, event_type)
);
CREATE INDEX notification_item_crs_idx ON notification_item (crsmain_pk1);

CREATE SEQUENCE IF NOT EXISTS notification_item_recipient_seq;
CREATE TABLE notification_item_recipient (
  pk1                    INTEGER PRIMARY KEY DEFAULT nextval('notification_item_recipient_seq'),
  notification_item_pk1  INTEGER NOT NULL REFERENCES notification_item (pk1) ON DELETE CASCADE,
  users_pk1              INTEGER NOT NULL,
  recipient_type         CHAR(1) NOT NULL,
  status                 VARCHAR(20) NOT NULL DEFAULT 'UNPROCESSED',
  important_ind          CHAR(1) NOT NULL DEFAULT 'N',
  dtcreated              TIMESTAMP NOT NULL DEFAULT now(),
  CONSTRAINT notification_item_recipient_ak1 UNIQUE (notification_item_pk1, users_pk1, recipient_type)
);
CREATE INDEX notification_item_recipient_user_idx ON notification_item_recipient (users_pk1);
