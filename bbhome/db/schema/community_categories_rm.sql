-- Remove procedure of community_categories, called by DeleteProcedureQuery
-- ("community_categories_rm(pk1)") when OrganizationCategoryDbPersisterImpl deletes a category: its
-- role associations and its organization memberships go first. A category that still has child categories is refused by
-- community_categories_fk2.
CREATE OR REPLACE FUNCTION community_categories_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM community_categories_roles WHERE community_categories_pk1 = p_pk1;
  DELETE FROM community_course_categories WHERE commcat_pk1 = p_pk1;
  DELETE FROM community_categories WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
