-- The organization catalog categories that a user may see (CategoryDbQuery.restrictToUser: "SELECT
-- ac.pk1 FROM allowed_org_categories(user) ac"): the available ones that are not restricted, or
-- restricted to the user's institution role (community_categories_roles).
CREATE OR REPLACE FUNCTION allowed_org_categories(p_users_pk1 BIGINT)
RETURNS TABLE (pk1 INTEGER)
AS $$
  SELECT cc.pk1 FROM community_categories cc
   WHERE cc.row_status = 0 AND cc.available_ind = 'Y'
     AND (cc.restrict_ind = 'N'
          OR EXISTS (SELECT 1 FROM community_categories_roles ccr, users u
                      WHERE ccr.community_categories_pk1 = cc.pk1 AND u.pk1 = p_users_pk1
                        AND ccr.institution_roles_pk1 = u.institution_roles_pk1));
$$ LANGUAGE sql STABLE;
