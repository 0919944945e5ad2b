-- The system roles a user holds per administrative domain, as CourseSearch joins them: the primary
-- system role (users.system_role) counts in the default domain, the roles of domain_admin in their
-- domain. Needs users and domain.
CREATE OR REPLACE VIEW user_domain_vw AS
  SELECT d.pk1 AS domain_pk1, u.pk1 AS user_pk1, u.system_role
    FROM users u, domain d
   WHERE d.default_ind = 'Y'
  UNION
  SELECT da.domain_pk1, da.user_pk1, da.system_role
    FROM domain_admin da;
