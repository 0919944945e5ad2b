-- Computed values of calculated grade columns, and the course members whose values are out of
-- date; written and read by blackboard.platform.gradebook2.impl.CalculatedGradeDAO.
CREATE TABLE IF NOT EXISTS gradebook_calculated_grade (
  gradebook_main_pk1  INTEGER NOT NULL,
  course_users_pk1    INTEGER NOT NULL,
  score               NUMERIC(15, 5),
  grade               VARCHAR(32),
  version             BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (gradebook_main_pk1, course_users_pk1)
);

CREATE TABLE IF NOT EXISTS gradebook_calc_refresh (
  crsmain_pk1       INTEGER NOT NULL,
  course_users_pk1  INTEGER NOT NULL PRIMARY KEY,
  marked_version    BIGINT NOT NULL DEFAULT 0
);
