-- Module groups of institution roles (blackboard.portal.data.ModuleGroup, mapped by
-- blackboard.portal.persist.impl.ModuleGroupDbMap). Each institution role gets its group, titled
-- with the role's name, when the role is inserted; PortalRoleManagerImpl renames it with the role.
CREATE TABLE module_group (
  pk1                    SERIAL PRIMARY KEY,
  title                  VARCHAR(255),
  institution_roles_pk1  INTEGER REFERENCES institution_roles (pk1) ON DELETE CASCADE
);

CREATE FUNCTION module_group_for_role() RETURNS TRIGGER AS $$
BEGIN
  INSERT INTO module_group (title, institution_roles_pk1) VALUES (NEW.role_name, NEW.pk1);
  RETURN NEW;
END
$$ LANGUAGE plpgsql;

CREATE TRIGGER institution_roles_module_group AFTER INSERT ON institution_roles
  FOR EACH ROW EXECUTE FUNCTION module_group_for_role();

INSERT INTO module_group (title, institution_roles_pk1) SELECT role_name, pk1 FROM institution_roles;
