-- Create procedure of course_users (InsertProcedureQuery from CourseMembershipDAO.persist, e.g.
-- CourseEnrollmentManagerImpl.addCourseEnrollment): the insert mappings of CourseMembershipDbMap in
-- map order, the new key in the OUT parameter.
CREATE OR REPLACE FUNCTION course_users_cr(OUT p_pk1 BIGINT, p_users_pk1 BIGINT, p_crsmain_pk1 BIGINT,
    p_child_crsmain_pk1 BIGINT, p_data_src_pk1 BIGINT, p_role VARCHAR, p_image VARCHAR, p_intro VARCHAR,
    p_notes VARCHAR, p_pinfo VARCHAR, p_cartridge_ind VARCHAR, p_available_ind VARCHAR,
    p_receive_email_ind VARCHAR, p_roster_ind VARCHAR, p_limited_grader_ind VARCHAR, p_display_order INTEGER,
    p_row_status INTEGER, p_row_status_crs_disable INTEGER, p_enrollment_date TIMESTAMP,
    p_last_access_date TIMESTAMP, p_bypass_course_avail_until TIMESTAMP, p_color_index INTEGER,
    p_user_has_hidden_ind VARCHAR, p_due_date_exception INTEGER, p_time_limit_exception INTEGER)
AS $$
BEGIN
  INSERT INTO course_users (users_pk1, crsmain_pk1, child_crsmain_pk1, data_src_pk1, role, image, intro, notes,
                            pinfo, cartridge_ind, available_ind, receive_email_ind, roster_ind, limited_grader_ind,
                            display_order, row_status, row_status_crs_disable, enrollment_date, last_access_date,
                            bypass_course_avail_until, color_index, user_has_hidden_ind, due_date_exception,
                            time_limit_exception)
  VALUES (p_users_pk1, p_crsmain_pk1, p_child_crsmain_pk1, p_data_src_pk1, COALESCE(p_role, 'S'), p_image, p_intro,
          p_notes, p_pinfo, p_cartridge_ind, COALESCE(p_available_ind, 'Y'), p_receive_email_ind, p_roster_ind,
          p_limited_grader_ind, p_display_order, COALESCE(p_row_status, 0), COALESCE(p_row_status_crs_disable, 0),
          COALESCE(p_enrollment_date, now()), p_last_access_date, p_bypass_course_avail_until, p_color_index,
          p_user_has_hidden_ind, p_due_date_exception, p_time_limit_exception)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
