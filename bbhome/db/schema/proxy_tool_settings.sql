-- Name/value settings of proxy tools (by vendor and program id) at System, Course or Content level
-- (blackboard.platform.proxytool.dao.ToolSettingsDAO); scope_id is '' for system settings.
CREATE TABLE proxy_tool_settings (
  scope       VARCHAR(10) NOT NULL,
  scope_id    VARCHAR(64) NOT NULL,
  vendor_id   VARCHAR(255) NOT NULL,
  program_id  VARCHAR(255) NOT NULL,
  name        VARCHAR(255) NOT NULL,
  value       TEXT,
  PRIMARY KEY (scope, scope_id, vendor_id, program_id, name)
);
