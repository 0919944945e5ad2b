-- Portal modules of plug-ins and the module groups that hold modules: a module that a plug-in
-- provides names it (portal_modules.plugins_pk1), and module_group_module places a module in a module
-- group. Read by queries/portal/module.xml (PlugInDbLoaderImpl). Needs portal_modules, plugins and
-- module_group.
ALTER TABLE portal_modules ADD COLUMN plugins_pk1 INTEGER REFERENCES plugins (pk1) ON DELETE CASCADE;

CREATE TABLE module_group_module (
  pk1                 SERIAL PRIMARY KEY,
  module_group_pk1    INTEGER NOT NULL REFERENCES module_group (pk1) ON DELETE CASCADE,
  portal_modules_pk1  INTEGER NOT NULL REFERENCES portal_modules (pk1) ON DELETE CASCADE,
  UNIQUE (module_group_pk1, portal_modules_pk1)
);
