-- Access list entries of ACL criteria (blackboard.persist.content.avlrule.impl.ACLPortalRolePredicateDbMap): one institution role (institution_roles) named by the
-- criteria avl_crit_pk1. Read by ACLPortalRolePredicateDbLoaderImpl; avl_acl_role_cr inserts one. Needs avl_crit.
CREATE SEQUENCE IF NOT EXISTS avl_acl_role_seq;
CREATE TABLE avl_acl_role (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('avl_acl_role_seq'),
  avl_crit_pk1  INTEGER NOT NULL REFERENCES avl_crit (pk1) ON DELETE CASCADE,
  institution_roles_pk1     INTEGER NOT NULL,
  UNIQUE (avl_crit_pk1, institution_roles_pk1)
);

CREATE OR REPLACE FUNCTION avl_acl_role_cr(OUT p_pk1 BIGINT, p_avl_crit_pk1 BIGINT, p_institution_roles_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO avl_acl_role (avl_crit_pk1, institution_roles_pk1) VALUES (p_avl_crit_pk1, p_institution_roles_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
