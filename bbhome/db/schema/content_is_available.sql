-- Whether a content item is available to a user now ('Y' or 'N'): ContentDbLoaderImpl,
-- ContentStatusDbLoaderImpl (ContentStatusDbMap's PassesRule) and the gradebook's content
-- visibility query call it with the item's own columns. The item must be marked available (or
-- partially visible), its date window must hold at p_now, and when it has adaptive-release rules
-- (avl_rule) one of them must hold for the user.
CREATE OR REPLACE FUNCTION content_is_available(p_content_pk1 BIGINT, p_users_pk1 BIGINT, p_available_ind CHAR,
                                                p_partially_visible_ind CHAR, p_cnthndlr_handle VARCHAR,
                                                p_web_url_host VARCHAR, p_start_date TIMESTAMP,
                                                p_end_date TIMESTAMP, p_now TIMESTAMPTZ)
RETURNS CHAR AS $$
DECLARE
  v_now TIMESTAMP := p_now::TIMESTAMP;
BEGIN
  IF COALESCE(p_available_ind, 'N') <> 'Y' AND COALESCE(p_partially_visible_ind, 'N') <> 'Y' THEN
    RETURN 'N';
  END IF;
  IF (p_start_date IS NOT NULL AND v_now < p_start_date) OR (p_end_date IS NOT NULL AND v_now > p_end_date) THEN
    RETURN 'N';
  END IF;
  -- With adaptive-release rules, one rule must hold: every criterion of it holds, a criterion
  -- holding when its date window contains p_now and, if it lists users, the user is listed
  -- (negate_ind inverts a criterion).
  IF EXISTS (SELECT 1 FROM avl_rule r WHERE r.course_contents_pk1 = p_content_pk1)
     AND NOT EXISTS (
       SELECT 1 FROM avl_rule r
       WHERE r.course_contents_pk1 = p_content_pk1
         AND NOT EXISTS (
           SELECT 1 FROM avl_crit c
           WHERE c.avl_rule_pk1 = r.pk1
             AND (((c.start_date IS NULL OR v_now >= c.start_date) AND (c.end_date IS NULL OR v_now <= c.end_date)
                   AND (NOT EXISTS (SELECT 1 FROM avl_acl_user u WHERE u.avl_crit_pk1 = c.pk1)
                        OR EXISTS (SELECT 1 FROM avl_acl_user u WHERE u.avl_crit_pk1 = c.pk1 AND u.users_pk1 = p_users_pk1)))
                  = (c.negate_ind = 'Y'))))
  THEN
    RETURN 'N';
  END IF;
  RETURN 'Y';
END;
$$ LANGUAGE plpgsql;
