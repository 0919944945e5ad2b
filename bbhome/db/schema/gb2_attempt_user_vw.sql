-- The grading queue (GradingQueueAttemptVO, GradingQueueAttemptDAO). One row per attempt of a
-- student, and one per group attempt (with the group, without a student); each is repeated per
-- delegated grader's staged grading of it (grader_user_pk1, with the grader's own status). A
-- student's attempt that belongs to a group attempt carries the group attempt but not the group,
-- so the DAO can drop it in favour of the group's row. attempt_index and attempt_qty place an
-- attempt among the attempts of its grade. Needs attempt, gradebook_grade, gradebook_main,
-- gradebook_type, course_users, users, group_attempt, attempt_staged_grading,
-- group_attempt_staged_grading.
CREATE OR REPLACE VIEW gb2_attempt_user_vw AS
SELECT a.pk1, m.crsmain_pk1, m.pk1 AS item_pk1, a.pk1 AS attempt_pk1, a.group_attempt_pk1,
       m.gradebook_type_pk1 AS category_pk1, g.course_users_pk1 AS course_user_pk1, CAST(NULL AS BIGINT) AS group_pk1,
       COALESCE(asg.status, a.status) AS attempt_status, a.attempt_date, m.due_date AS item_due_date,
       t.name AS category_name, CAST(NULL AS VARCHAR) AS group_name, m.title AS item_name, m.score_provider_handle,
       m.ext_atmpt_handler_url, m.scorable_ind, u.firstname, u.lastname, u.middlename, u.title, u.othername,
       u.suffix,
       CAST(ROW_NUMBER() OVER (PARTITION BY a.gradebook_grade_pk1, asg.grader_user_pk1
                               ORDER BY a.attempt_date, a.pk1) AS INTEGER) AS attempt_index,
       CAST(COUNT(*) OVER (PARTITION BY a.gradebook_grade_pk1, asg.grader_user_pk1) AS INTEGER) AS attempt_qty,
       asg.grader_user_pk1, m.anonymous_grading_ind AS anonymous_ind,
       CASE WHEN m.delegated_grading_ind = 'Y' AND a.status = 7 THEN 'Y' ELSE 'N' END AS reconciled_deleg_ind,
       m.delegated_grading_ind, m.aggregation_model
FROM attempt a
JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1 AND m.deleted_ind = 'N'
JOIN course_users cu ON cu.pk1 = g.course_users_pk1
JOIN users u ON u.pk1 = cu.users_pk1
LEFT JOIN gradebook_type t ON t.pk1 = m.gradebook_type_pk1
LEFT JOIN attempt_staged_grading asg ON asg.attempt_pk1 = a.pk1
UNION ALL
SELECT ga.pk1, m.crsmain_pk1, m.pk1 AS item_pk1, CAST(NULL AS BIGINT) AS attempt_pk1, ga.pk1 AS group_attempt_pk1,
       m.gradebook_type_pk1 AS category_pk1, CAST(NULL AS BIGINT) AS course_user_pk1, ga.groups_pk1 AS group_pk1,
       COALESCE(gasg.status, ga.status) AS attempt_status, ga.attempt_date, m.due_date AS item_due_date,
       t.name AS category_name, ga.group_name, m.title AS item_name, m.score_provider_handle,
       m.ext_atmpt_handler_url, m.scorable_ind, NULL, NULL, NULL, NULL, NULL, NULL,
       CAST(ROW_NUMBER() OVER (PARTITION BY ga.gradebook_main_pk1, ga.groups_pk1, gasg.grader_user_pk1
                               ORDER BY ga.attempt_date, ga.pk1) AS INTEGER) AS attempt_index,
       CAST(COUNT(*) OVER (PARTITION BY ga.gradebook_main_pk1, ga.groups_pk1, gasg.grader_user_pk1) AS INTEGER) AS attempt_qty,
       gasg.grader_user_pk1, m.anonymous_grading_ind AS anonymous_ind,
       CASE WHEN m.delegated_grading_ind = 'Y' AND ga.status = 7 THEN 'Y' ELSE 'N' END AS reconciled_deleg_ind,
       m.delegated_grading_ind, m.aggregation_model
FROM group_attempt ga
JOIN gradebook_main m ON m.pk1 = ga.gradebook_main_pk1 AND m.deleted_ind = 'N'
LEFT JOIN gradebook_type t ON t.pk1 = m.gradebook_type_pk1
LEFT JOIN group_attempt_staged_grading gasg ON gasg.group_attempt_pk1 = ga.pk1;
