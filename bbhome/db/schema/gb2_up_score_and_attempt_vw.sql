-- Like gb2_score_and_attempt_vw, but with the attempt pointers and average of the grade as they are
-- before posting (the up_* columns of gradebook_grade), for grades that are not posted yet
-- (GradeDAO.getGradesWithoutAnonymous, getAllGradesForStudents). Needs gradebook_grade,
-- gradebook_main, attempt.
CREATE OR REPLACE VIEW gb2_up_score_and_attempt_vw AS
SELECT g.pk1, m.crsmain_pk1 AS book_pk1, g.gradebook_main_pk1, m.grading_term_pk1, g.course_users_pk1,
       a.pk1 AS attempt_pk1, a.group_attempt_pk1, a.override_ind, CAST(g.status AS VARCHAR) AS status,
       a.status AS attempt_status,
       CASE WHEN m.aggregation_model = 5 THEN COALESCE(g.up_average_score, g.average_score) ELSE a.score END AS attempt_score,
       a.grade AS attempt_grade, la.attempt_date AS last_attempt_date, a.last_graded_date,
       g.last_override_date, g.manual_score, g.pending_manual_score, g.manual_grade, g.pending_manual_grade,
       g.version, g.comments, g.notes_format_type AS g_notes_format_type,
       a.comment_public_ind AS attempt_feedback_public_ind, a.instructor_comments AS attempt_feedback,
       a.feedback_format_type AS a_feedback_format_type, a.instructor_notes AS attempt_notes,
       a.notes_format_type AS a_notes_format_type, g.for_student_comments,
       g.feedback_format_type AS g_feedback_format_type, g.exempt_ind, g.excluded_ind, g.exempt_attempt_ind,
       CAST((SELECT COUNT(*) FROM attempt c WHERE c.gradebook_grade_pk1 = g.pk1) AS VARCHAR) AS num_attempts,
       a.graded_anonymously_ind, a.show_staged_feedback, a.ready_to_post_ind, g.perf_code_pk1, g.automatic_zero
FROM gradebook_grade g
JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
LEFT JOIN attempt a ON a.pk1 = COALESCE(CASE m.aggregation_model WHEN 2 THEN COALESCE(g.up_highest_attempt_pk1, g.highest_attempt_pk1)
                                                                 WHEN 3 THEN COALESCE(g.up_lowest_attempt_pk1, g.lowest_attempt_pk1)
                                                                 WHEN 4 THEN COALESCE(g.up_first_graded_attempt_pk1, g.first_graded_attempt_pk1)
                                                                 ELSE COALESCE(g.up_last_graded_attempt_pk1, g.last_graded_attempt_pk1) END,
                                        g.last_attempt_pk1)
LEFT JOIN attempt la ON la.pk1 = g.last_attempt_pk1;
