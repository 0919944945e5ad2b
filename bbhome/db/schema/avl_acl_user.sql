-- Access list entries of ACL criteria (blackboard.persist.content.avlrule.impl.ACLUserPredicateDbMap): one user (users) named by the
-- criteria avl_crit_pk1. Written by ACLUserPredicateDbPersisterImpl through avl_acl_user_cr. Needs avl_crit.
CREATE SEQUENCE IF NOT EXISTS avl_acl_user_seq;
CREATE TABLE avl_acl_user (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('avl_acl_user_seq'),
  avl_crit_pk1  INTEGER NOT NULL REFERENCES avl_crit (pk1) ON DELETE CASCADE,
  users_pk1     INTEGER NOT NULL,
  UNIQUE (avl_crit_pk1, users_pk1)
);

CREATE OR REPLACE FUNCTION avl_acl_user_cr(OUT p_pk1 BIGINT, p_avl_crit_pk1 BIGINT, p_users_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO avl_acl_user (avl_crit_pk1, users_pk1) VALUES (p_avl_crit_pk1, p_users_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
