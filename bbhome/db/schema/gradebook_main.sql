-- Grade columns (GradableItem; the old API's OutcomeDefinition, OutcomeDefinitionDbMap).
CREATE SEQUENCE IF NOT EXISTS gradebook_main_seq;
CREATE TABLE IF NOT EXISTS gradebook_main (
  pk1 BIGINT PRIMARY KEY DEFAULT nextval('gradebook_main_seq'),
  crsmain_pk1 BIGINT,
  batch_uid VARCHAR(4000),
  title VARCHAR(4000),
  display_title VARCHAR(4000),
  position INTEGER,
  deleted_ind CHAR(1) DEFAULT 'N',
  gradebook_translator_pk1 BIGINT,
  secondary_translator_pk1 BIGINT,
  version BIGINT DEFAULT 1,
  possible NUMERIC(30,15),
  tool_computed_points NUMERIC(30,15),
  weight NUMERIC(30,15),
  scorable_ind CHAR(1) DEFAULT 'Y',
  calculated_ind VARCHAR(50),
  aggregation_model INTEGER,
  hide_attempt_ind CHAR(1) DEFAULT 'N',
  visible_ind CHAR(1) DEFAULT 'Y',
  visible_in_book_ind CHAR(1) DEFAULT 'Y',
  visible_in_all_terms_ind CHAR(1) DEFAULT 'N',
  stat_visible_to_stu_ind CHAR(1) DEFAULT 'N',
  description TEXT,
  description_type CHAR(1),
  date_added TIMESTAMP DEFAULT now(),
  date_modified TIMESTAMP DEFAULT now(),
  due_date TIMESTAMP,
  gradebook_type_pk1 BIGINT,
  linkrefid VARCHAR(4000),
  ext_asmt_analysis_url VARCHAR(4000),
  ext_atmpt_handler_url VARCHAR(4000),
  score_provider_handle VARCHAR(4000),
  course_contents_pk1 BIGINT,
  qti_asi_data_pk1 BIGINT,
  single_attempt_ind CHAR(1) DEFAULT 'N',
  user_created_ind CHAR(1) DEFAULT 'N',
  grading_term_pk1 BIGINT,
  limited_attendance_ind CHAR(1) DEFAULT 'N',
  multiple_attempts INTEGER,
  grading_decimal_places INTEGER,
  delegated_grading_ind CHAR(1) DEFAULT 'N',
  anonymous_grading_ind CHAR(1) DEFAULT 'N',
  anon_grading_release_date TIMESTAMP,
  anon_grading_rel_crit VARCHAR(50),
  lti_domain_pk1 BIGINT,
  lti_tag VARCHAR(4000),
  lti_res_id VARCHAR(4000),
  ignore_unscored_ind CHAR(1) DEFAULT 'N'
);

-- Removes every grade column of a course with its grades and their attempts
-- (GradableItemDAO.deleteByCourseId).
CREATE OR REPLACE FUNCTION gradebook_main_rm(p_crsmain_pk1 BIGINT) RETURNS VOID
AS $$
BEGIN
  DELETE FROM attempt WHERE gradebook_grade_pk1 IN
    (SELECT g.pk1 FROM gradebook_grade g JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
     WHERE m.crsmain_pk1 = p_crsmain_pk1);
  DELETE FROM gradebook_grade WHERE gradebook_main_pk1 IN (SELECT pk1 FROM gradebook_main WHERE crsmain_pk1 = p_crsmain_pk1);
  DELETE FROM gradebook_main WHERE crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql;

-- Removes one grade column of the old gradebook API (OutcomeDefinitionDbPersisterImpl.deleteById
-- through DeleteByIdQuery, which binds the key as NUMERIC; the BIGINT form above removes by course).
CREATE OR REPLACE FUNCTION gradebook_main_rm(p_pk1 NUMERIC) RETURNS VOID
AS $$
BEGIN
  PERFORM gradebook_main_rm(p_pk1::BIGINT, FALSE, NULL, NULL);
END;
$$ LANGUAGE plpgsql;

-- Removes one grade column (GradableItemDAO.deleteById): a soft delete only marks it deleted, a
-- hard one removes it with its grades and their attempts. The modifier is accepted for the
-- callers that name who deleted it.
CREATE OR REPLACE FUNCTION gradebook_main_rm(p_pk1 BIGINT, p_soft_delete BOOLEAN, p_modifier_pk1 BIGINT,
                                             p_modifier_ip VARCHAR) RETURNS VOID
AS $$
BEGIN
  IF p_soft_delete THEN
    UPDATE gradebook_main SET deleted_ind = 'Y', date_modified = now() WHERE pk1 = p_pk1;
  ELSE
    DELETE FROM attempt WHERE gradebook_grade_pk1 IN (SELECT pk1 FROM gradebook_grade WHERE gradebook_main_pk1 = p_pk1);
    DELETE FROM gradebook_grade WHERE gradebook_main_pk1 = p_pk1;
    DELETE FROM gradebook_main WHERE pk1 = p_pk1;
  END IF;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of the old gradebook API's persister (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter. A column made without
-- a position goes after the course's last one, and one without a grading schema takes the course's
-- score schema, as the grade center gives its own new columns.
CREATE OR REPLACE FUNCTION gradebook_main_cr(OUT p_pk1 BIGINT, p_qti_asi_data_pk1 BIGINT, p_crsmain_pk1 BIGINT, p_course_contents_pk1 BIGINT, p_gradebook_type_pk1 BIGINT, p_gradebook_translator_pk1 BIGINT, p_secondary_translator_pk1 BIGINT, p_title VARCHAR, p_display_title VARCHAR, p_description VARCHAR, p_position INTEGER, p_due_date TIMESTAMP, p_linkrefid VARCHAR, p_possible NUMERIC, p_weight NUMERIC, p_visible_ind VARCHAR, p_hide_attempt_ind VARCHAR, p_ignore_unscored_ind VARCHAR, p_calculated_ind VARCHAR, p_scorable_ind VARCHAR, p_date_added TIMESTAMP, p_date_modified TIMESTAMP, p_ext_atmpt_handler_url VARCHAR, p_ext_asmt_analysis_url VARCHAR, p_score_provider_handle VARCHAR, p_aggregation_model INTEGER, p_deleted_ind VARCHAR, p_multiple_attempts INTEGER, p_stat_visible_to_stu_ind VARCHAR, p_tool_computed_points NUMERIC, p_grading_decimal_places INTEGER, p_delegated_grading_ind VARCHAR, p_anonymous_grading_ind VARCHAR, p_anon_grading_release_date TIMESTAMP, p_anon_grading_rel_crit VARCHAR, p_lti_domain_pk1 BIGINT, p_lti_tag VARCHAR, p_lti_res_id VARCHAR)
AS $$
BEGIN
  INSERT INTO gradebook_main (qti_asi_data_pk1, crsmain_pk1, course_contents_pk1, gradebook_type_pk1, gradebook_translator_pk1, secondary_translator_pk1, title, display_title, description, position, due_date, linkrefid, possible, weight, visible_ind, hide_attempt_ind, ignore_unscored_ind, calculated_ind, scorable_ind, date_added, date_modified, ext_atmpt_handler_url, ext_asmt_analysis_url, score_provider_handle, aggregation_model, deleted_ind, multiple_attempts, stat_visible_to_stu_ind, tool_computed_points, grading_decimal_places, delegated_grading_ind, anonymous_grading_ind, anon_grading_release_date, anon_grading_rel_crit, lti_domain_pk1, lti_tag, lti_res_id)
  VALUES (p_qti_asi_data_pk1, p_crsmain_pk1, p_course_contents_pk1, p_gradebook_type_pk1,
          COALESCE(p_gradebook_translator_pk1, (SELECT pk1 FROM gradebook_translator WHERE crsmain_pk1 = p_crsmain_pk1 AND title = 'Score.title' ORDER BY user_defined, pk1 LIMIT 1)),
          p_secondary_translator_pk1, p_title, p_display_title, p_description,
          COALESCE(p_position, (SELECT COALESCE(MAX(position), 0) + 1 FROM gradebook_main WHERE crsmain_pk1 = p_crsmain_pk1 AND deleted_ind = 'N')), p_due_date, p_linkrefid, p_possible, p_weight, p_visible_ind, p_hide_attempt_ind, p_ignore_unscored_ind, p_calculated_ind, p_scorable_ind, COALESCE(p_date_added, now()), COALESCE(p_date_modified, now()), p_ext_atmpt_handler_url, p_ext_asmt_analysis_url, p_score_provider_handle, p_aggregation_model, COALESCE(p_deleted_ind, 'N'), p_multiple_attempts, p_stat_visible_to_stu_ind, p_tool_computed_points, p_grading_decimal_places, p_delegated_grading_ind, p_anonymous_grading_ind, p_anon_grading_release_date, p_anon_grading_rel_crit, p_lti_domain_pk1, p_lti_tag, p_lti_res_id)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of GradableItemDAO (the annotation map of GradableItem) (InsertProcedureQuery): the parameters follow
-- the mappings of its DbObjectMap, the new key comes back in the OUT parameter.
CREATE OR REPLACE FUNCTION gradebook_main_cr(p_crsmain_pk1 BIGINT, p_batch_uid VARCHAR, p_title VARCHAR, p_display_title VARCHAR, p_position INTEGER, p_deleted_ind VARCHAR, p_gradebook_translator_pk1 BIGINT, p_secondary_translator_pk1 BIGINT, p_possible NUMERIC, p_tool_computed_points NUMERIC, p_weight NUMERIC, p_scorable_ind VARCHAR, p_calculated_ind VARCHAR, p_aggregation_model INTEGER, p_hide_attempt_ind VARCHAR, p_visible_ind VARCHAR, p_visible_in_book_ind VARCHAR, p_visible_in_all_terms_ind VARCHAR, p_stat_visible_to_stu_ind VARCHAR, p_description VARCHAR, p_description_type VARCHAR, p_date_added TIMESTAMP, p_date_modified TIMESTAMP, p_due_date TIMESTAMP, p_gradebook_type_pk1 BIGINT, p_linkrefid VARCHAR, p_ext_asmt_analysis_url VARCHAR, p_ext_atmpt_handler_url VARCHAR, p_score_provider_handle VARCHAR, p_course_contents_pk1 BIGINT, p_qti_asi_data_pk1 BIGINT, p_single_attempt_ind VARCHAR, p_user_created_ind VARCHAR, p_grading_term_pk1 BIGINT, p_limited_attendance_ind VARCHAR, p_multiple_attempts INTEGER, p_grading_decimal_places INTEGER, p_delegated_grading_ind VARCHAR, p_anonymous_grading_ind VARCHAR, p_anon_grading_release_date TIMESTAMP, p_anon_grading_rel_crit VARCHAR, p_lti_domain_pk1 BIGINT, p_lti_tag VARCHAR, p_lti_res_id VARCHAR, OUT p_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO gradebook_main (crsmain_pk1, batch_uid, title, display_title, position, deleted_ind, gradebook_translator_pk1, secondary_translator_pk1, possible, tool_computed_points, weight, scorable_ind, calculated_ind, aggregation_model, hide_attempt_ind, visible_ind, visible_in_book_ind, visible_in_all_terms_ind, stat_visible_to_stu_ind, description, description_type, date_added, date_modified, due_date, gradebook_type_pk1, linkrefid, ext_asmt_analysis_url, ext_atmpt_handler_url, score_provider_handle, course_contents_pk1, qti_asi_data_pk1, single_attempt_ind, user_created_ind, grading_term_pk1, limited_attendance_ind, multiple_attempts, grading_decimal_places, delegated_grading_ind, anonymous_grading_ind, anon_grading_release_date, anon_grading_rel_crit, lti_domain_pk1, lti_tag, lti_res_id)
  VALUES (p_crsmain_pk1, p_batch_uid, p_title, p_display_title, p_position, COALESCE(p_deleted_ind, 'N'), p_gradebook_translator_pk1, p_secondary_translator_pk1, p_possible, p_tool_computed_points, p_weight, p_scorable_ind, p_calculated_ind, p_aggregation_model, p_hide_attempt_ind, p_visible_ind, p_visible_in_book_ind, p_visible_in_all_terms_ind, p_stat_visible_to_stu_ind, p_description, p_description_type, COALESCE(p_date_added, now()), COALESCE(p_date_modified, now()), p_due_date, p_gradebook_type_pk1, p_linkrefid, p_ext_asmt_analysis_url, p_ext_atmpt_handler_url, p_score_provider_handle, p_course_contents_pk1, p_qti_asi_data_pk1, p_single_attempt_ind, p_user_created_ind, p_grading_term_pk1, p_limited_attendance_ind, p_multiple_attempts, p_grading_decimal_places, p_delegated_grading_ind, p_anonymous_grading_ind, p_anon_grading_release_date, p_anon_grading_rel_crit, p_lti_domain_pk1, p_lti_tag, p_lti_res_id)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Moves a column of the old gradebook API to a new position in its course
-- (OutcomeDefinitionDbPersisterImpl.reposition); the columns between shift by one to make room.
CREATE OR REPLACE FUNCTION reposition_gradebook_main(p_gradebook_main_pk1 BIGINT, p_new_position INTEGER) RETURNS VOID
AS $$
DECLARE
  v_course BIGINT;
  v_old INTEGER;
BEGIN
  SELECT crsmain_pk1, position INTO v_course, v_old FROM gradebook_main WHERE pk1 = p_gradebook_main_pk1;
  IF v_old IS NULL OR p_new_position < v_old THEN
    UPDATE gradebook_main SET position = position + 1
    WHERE crsmain_pk1 = v_course AND pk1 <> p_gradebook_main_pk1 AND position >= p_new_position
      AND (v_old IS NULL OR position < v_old);
  ELSIF p_new_position > v_old THEN
    UPDATE gradebook_main SET position = position - 1
    WHERE crsmain_pk1 = v_course AND pk1 <> p_gradebook_main_pk1 AND position > v_old AND position <= p_new_position;
  END IF;
  UPDATE gradebook_main SET position = p_new_position WHERE pk1 = p_gradebook_main_pk1;
END;
$$ LANGUAGE plpgsql;
