-- Remove procedure of gateway_categories, called by DeleteProcedureQuery ("gateway_categories_rm(pk1)")
-- when CourseCategoryDbPersisterImpl deletes a category: its role associations and its course
-- memberships go first. A category that still has child categories is refused by
-- gateway_categories_fk2.
CREATE OR REPLACE FUNCTION gateway_categories_rm(p_pk1 BIGINT)
RETURNS VOID
AS $$
BEGIN
  DELETE FROM gateway_categories_roles WHERE gateway_categories_pk1 = p_pk1;
  DELETE FROM gateway_course_categories WHERE gatewaycat_pk1 = p_pk1;
  DELETE FROM gateway_categories WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;
