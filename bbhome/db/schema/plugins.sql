-- Installed plug-ins (building blocks): blackboard.platform.plugin.PlugIn, mapped by
-- blackboard.platform.plugin.impl.PlugInDbMap and read by PlugInDbLoaderImpl. The version spans
-- five columns (VersionMapping); flags are Y/N, available_flag Y/N/I/C and deploy_type J/X/N.
CREATE SEQUENCE IF NOT EXISTS plugins_seq;
CREATE TABLE plugins (
  pk1                     INTEGER PRIMARY KEY DEFAULT nextval('plugins_seq'),
  name                    VARCHAR(255),
  handle                  VARCHAR(255) NOT NULL,
  vendor_id               VARCHAR(255) NOT NULL,
  vendor_name             VARCHAR(255),
  vendor_url              VARCHAR(1000),
  vendor_description      TEXT,
  description             VARCHAR(4000),
  default_locale          VARCHAR(50),
  action_http_config      VARCHAR(1000),
  action_http_remove      VARCHAR(1000),
  version_major           INTEGER NOT NULL DEFAULT 0,
  version_minor           INTEGER NOT NULL DEFAULT 0,
  version_patch           INTEGER NOT NULL DEFAULT 0,
  version_prerelease      VARCHAR(255),
  version_build_metadata  VARCHAR(255),
  permissions             TEXT,
  legacy_ui_ind           CHAR(1) NOT NULL DEFAULT 'N',
  hidden_ind              CHAR(1) NOT NULL DEFAULT 'N',
  signed_ind              CHAR(1) NOT NULL DEFAULT 'N',
  listener_flag           VARCHAR(20),
  available_flag          CHAR(1) NOT NULL DEFAULT 'N',
  deploy_type             CHAR(1) NOT NULL DEFAULT 'J',
  manual_override         CHAR(1) NOT NULL DEFAULT 'N',
  CONSTRAINT plugins_ak1 UNIQUE (vendor_id, handle)
);
