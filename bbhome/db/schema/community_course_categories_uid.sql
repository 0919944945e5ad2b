-- Batch UIDs of organization category memberships (blackboard.data.category.OrgCategoryUID,
-- OrgCategoryUIDDAO): written by OrganizationCategoryMembershipDbPersisterImpl when a membership has
-- a batch UID, and joined by the membership loader and persister to find memberships by it.
CREATE TABLE community_course_categories_uid (
  pk1                             SERIAL PRIMARY KEY,
  batch_uid                       VARCHAR(256) NOT NULL,
  community_course_categories_pk1 INTEGER NOT NULL REFERENCES community_course_categories (pk1) ON DELETE CASCADE
);
CREATE INDEX community_course_categories_uid_ie1 ON community_course_categories_uid (batch_uid);

-- Create procedure called by InsertProcedureQuery (SimpleDAO.persist): the insert columns in map
-- order, the key as output.
CREATE OR REPLACE FUNCTION community_course_categories_uid_cr(OUT p_pk1 BIGINT, p_batch_uid VARCHAR,
                                                              p_community_course_categories_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO community_course_categories_uid (batch_uid, community_course_categories_pk1)
  VALUES (p_batch_uid, p_community_course_categories_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
