-- Keeps the enrolment of a cross-listed (child) course in its master course
-- (CourseMembershipDAO.syncAndCheckMasterRecord, after each membership save): when the membership's
-- course has a parent in course_course, the user gets a membership of the parent course too, noted
-- with the child course. The course and user arguments may be NULL: they then come from the row.
CREATE OR REPLACE FUNCTION sync_master_course_user(p_course_users_pk1 BIGINT, p_crsmain_pk1 BIGINT,
                                                   p_users_pk1 BIGINT)
RETURNS VOID AS $$
DECLARE
  v_course BIGINT;
  v_user BIGINT;
  v_role VARCHAR;
  v_parent BIGINT;
BEGIN
  SELECT crsmain_pk1, users_pk1, role INTO v_course, v_user, v_role FROM course_users WHERE pk1 = p_course_users_pk1;
  v_course := COALESCE(p_crsmain_pk1, v_course);
  v_user := COALESCE(p_users_pk1, v_user);
  SELECT crsmain_parent_pk1 INTO v_parent FROM course_course WHERE crsmain_pk1 = v_course;
  IF v_parent IS NOT NULL AND NOT EXISTS (SELECT 1 FROM course_users WHERE crsmain_pk1 = v_parent AND users_pk1 = v_user) THEN
    INSERT INTO course_users (users_pk1, crsmain_pk1, child_crsmain_pk1, role, available_ind, enrollment_date)
    VALUES (v_user, v_parent, v_course, COALESCE(v_role, 'S'), 'Y', now());
  END IF;
END;
$$ LANGUAGE plpgsql;
