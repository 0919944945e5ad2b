-- Institutional hierarchy (blackboard.platform.institutionalhierarchy): the tree of nodes
-- (mi_node, NodeInternal; the root node has no parent), the values of node affiliates that nodes
-- hold (mi_node_affiliate, NodeAffiliateContext; e.g. tool and content handler availability by
-- node), and the association tables through which courses, organizations and users are placed
-- under the nodes' domains (AssociatedObjectType; a row whose domain_pk1 equals parent_domain_pk1
-- is a direct association, primary_ind marks a course's primary node). Needs domain (domain.sql).
CREATE TABLE IF NOT EXISTS mi_node (
  pk1          SERIAL PRIMARY KEY,
  parent_pk1   INTEGER REFERENCES mi_node (pk1),
  domain_pk1   INTEGER,
  name         VARCHAR(333) NOT NULL,
  description  VARCHAR(4000),
  batch_uid    VARCHAR(256) UNIQUE
);

INSERT INTO mi_node (parent_pk1, name, batch_uid)
SELECT NULL, 'Institution', 'root'
WHERE NOT EXISTS (SELECT 1 FROM mi_node WHERE parent_pk1 IS NULL);

CREATE TABLE IF NOT EXISTS mi_node_affiliate (
  pk1                     SERIAL PRIMARY KEY,
  node_pk1                INTEGER NOT NULL REFERENCES mi_node (pk1) ON DELETE CASCADE,
  affiliate_group_id      VARCHAR(255) NOT NULL,
  affiliate_id            VARCHAR(1000) NOT NULL,
  associated_object_type  VARCHAR(50),
  affiliate_value         VARCHAR(4000),
  node_locked_ind         CHAR(1) NOT NULL DEFAULT 'N',
  context_override_pk1    INTEGER,
  node_lock_override_pk1  INTEGER
);

CREATE INDEX IF NOT EXISTS mi_node_affiliate_ie1 ON mi_node_affiliate (node_pk1, affiliate_group_id, affiliate_id);

CREATE TABLE IF NOT EXISTS domain_course_coll (
  pk1                SERIAL PRIMARY KEY,
  domain_pk1         INTEGER NOT NULL,
  parent_domain_pk1  INTEGER NOT NULL,
  course_main_pk1    INTEGER NOT NULL,
  primary_ind        CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS domain_organization_coll (
  pk1                SERIAL PRIMARY KEY,
  domain_pk1         INTEGER NOT NULL,
  parent_domain_pk1  INTEGER NOT NULL,
  course_main_pk1    INTEGER NOT NULL,
  primary_ind        CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS domain_user_coll (
  pk1                SERIAL PRIMARY KEY,
  domain_pk1         INTEGER NOT NULL,
  parent_domain_pk1  INTEGER NOT NULL,
  users_pk1          INTEGER NOT NULL
);
