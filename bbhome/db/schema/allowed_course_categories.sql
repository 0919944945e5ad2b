-- The course catalog categories that a user may see (CategoryDbQuery.restrictToUser: "SELECT ac.pk1
-- FROM allowed_course_categories(user) ac", for the front page categories and the allowed children
-- of BaseCategoryDbLoaderImpl and CategoryManagerImpl's pages for a user): the available ones that
-- are not restricted, or restricted to the user's institution role (gateway_categories_roles).
CREATE OR REPLACE FUNCTION allowed_course_categories(p_users_pk1 BIGINT)
RETURNS TABLE (pk1 INTEGER)
AS $$
  SELECT gc.pk1 FROM gateway_categories gc
   WHERE gc.row_status = 0 AND gc.available_ind = 'Y'
     AND (gc.restrict_ind = 'N'
          OR EXISTS (SELECT 1 FROM gateway_categories_roles gcr, users u
                      WHERE gcr.gateway_categories_pk1 = gc.pk1 AND u.pk1 = p_users_pk1
                        AND gcr.institution_roles_pk1 = u.institution_roles_pk1));
$$ LANGUAGE sql STABLE;
