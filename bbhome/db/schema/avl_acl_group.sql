-- Access list entries of ACL criteria (blackboard.persist.content.avlrule.impl.ACLGroupPredicateDbMap): one course group (groups) named by the
-- criteria avl_crit_pk1. Written by ACLGroupPredicateDbPersisterImpl through avl_acl_group_cr. Needs avl_crit.
CREATE SEQUENCE IF NOT EXISTS avl_acl_group_seq;
CREATE TABLE avl_acl_group (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('avl_acl_group_seq'),
  avl_crit_pk1  INTEGER NOT NULL REFERENCES avl_crit (pk1) ON DELETE CASCADE,
  groups_pk1     INTEGER NOT NULL,
  UNIQUE (avl_crit_pk1, groups_pk1)
);

CREATE OR REPLACE FUNCTION avl_acl_group_cr(OUT p_pk1 BIGINT, p_avl_crit_pk1 BIGINT, p_groups_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO avl_acl_group (avl_crit_pk1, groups_pk1) VALUES (p_avl_crit_pk1, p_groups_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
