-- The entitlements of system roles under the name the course search joins (CourseSearch's domain
-- clause: "system_roles_entitlement sre"); the grants live in system_role_entitlement (system_roles.sql).
CREATE OR REPLACE VIEW system_roles_entitlement AS
  SELECT system_role, entitlement_uid FROM system_role_entitlement;
