-- Administrative domains (blackboard.platform.security.Domain, mapped by
-- blackboard.platform.security.impl.DomainDbMap), the system roles users hold in them
-- (domain_admin, DomainAdminDbMap; the roles held in the default domain are a user's secondary
-- system roles) and the objects in each domain's collections (domain_collection, read by
-- LoadObjectDomainsQuery; coll_type is the DomainCollection.Type code U, C, O, T, G, M or -).
CREATE TABLE domain (
  pk1          SERIAL PRIMARY KEY,
  dtmodified   TIMESTAMP NOT NULL DEFAULT now(),
  batch_uid    VARCHAR(256) NOT NULL UNIQUE,
  title        VARCHAR(333) NOT NULL,
  description  VARCHAR(4000),
  home_url     VARCHAR(1000),
  default_ind  CHAR(1) NOT NULL DEFAULT 'N',
  manual_ind   CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE domain_admin (
  pk1          SERIAL PRIMARY KEY,
  dtmodified   TIMESTAMP NOT NULL DEFAULT now(),
  domain_pk1   INTEGER NOT NULL REFERENCES domain (pk1) ON DELETE CASCADE,
  user_pk1     INTEGER NOT NULL,
  system_role  VARCHAR(50) NOT NULL,
  UNIQUE (domain_pk1, user_pk1, system_role)
);

CREATE TABLE domain_collection (
  pk1         SERIAL PRIMARY KEY,
  domain_pk1  INTEGER NOT NULL REFERENCES domain (pk1) ON DELETE CASCADE,
  coll_type   CHAR(1) NOT NULL,
  obj_pk1     INTEGER NOT NULL,
  UNIQUE (domain_pk1, coll_type, obj_pk1)
);

-- Sizes shown by DomainDbMap.STATISTICS_MAP.
CREATE FUNCTION domain_coll_count(p_domain_pk1 INTEGER, p_coll_type VARCHAR) RETURNS INTEGER AS $$
  SELECT count(*)::INTEGER FROM domain_collection WHERE domain_pk1 = p_domain_pk1 AND coll_type = p_coll_type
$$ LANGUAGE SQL STABLE;

CREATE FUNCTION domain_admin_count(p_domain_pk1 INTEGER) RETURNS INTEGER AS $$
  SELECT count(DISTINCT user_pk1)::INTEGER FROM domain_admin WHERE domain_pk1 = p_domain_pk1
$$ LANGUAGE SQL STABLE;

-- The default domain, which holds the secondary system roles of users.
INSERT INTO domain (batch_uid, title, description, default_ind, manual_ind)
VALUES ('default_domain', 'Default domain', 'Holds the secondary system roles of users', 'Y', 'Y');
