-- User activity, one row per event, written by blackboard.platform.tracking.impl.TrackingEventManagerImpl
-- (event_type is the name of TrackingEvent.Type, status 1 = success, 0 = failure).
CREATE TABLE activity_accumulator (
  pk1          BIGSERIAL PRIMARY KEY,
  event_type   VARCHAR(30) NOT NULL,
  user_pk1     BIGINT,
  course_pk1   BIGINT,
  group_pk1    BIGINT,
  content_pk1  BIGINT,
  data         VARCHAR(4000),
  timestamp    TIMESTAMP NOT NULL DEFAULT now(),
  status       INTEGER NOT NULL DEFAULT 1,
  session_id   BIGINT
);
CREATE INDEX activity_accumulator_user_ie ON activity_accumulator (user_pk1);
CREATE INDEX activity_accumulator_course_ie ON activity_accumulator (course_pk1);
