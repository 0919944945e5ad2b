-- Kept copy of the activity that the purge of activity_accumulator removes
-- (blackboard.platform.tracking.util.PurgeAccumulatorUtil, command purge-live): before each purge,
-- daily_system_tracking() copies every activity_accumulator row not yet copied.
CREATE TABLE system_tracking (
  pk1                       BIGSERIAL PRIMARY KEY,
  activity_accumulator_pk1  BIGINT NOT NULL UNIQUE,
  event_type                VARCHAR(30) NOT NULL,
  user_pk1                  BIGINT,
  course_pk1                BIGINT,
  content_pk1               BIGINT,
  timestamp                 TIMESTAMP NOT NULL
);

CREATE OR REPLACE FUNCTION daily_system_tracking() RETURNS VOID AS $$
  INSERT INTO system_tracking (activity_accumulator_pk1, event_type, user_pk1, course_pk1, content_pk1, timestamp)
  SELECT a.pk1, a.event_type, a.user_pk1, a.course_pk1, a.content_pk1, a.timestamp
  FROM activity_accumulator a
  WHERE NOT EXISTS (SELECT 1 FROM system_tracking s WHERE s.activity_accumulator_pk1 = a.pk1)
$$ LANGUAGE SQL;
