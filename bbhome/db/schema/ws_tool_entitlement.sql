-- Entitlements registered for a tool (or plug-in), by login usage (WsToolEntitlements.UsageType name).
CREATE TABLE ws_tool_entitlement (
  tool_pk1     INTEGER NOT NULL,
  entitlement  VARCHAR(255) NOT NULL,
  usage        VARCHAR(10) NOT NULL DEFAULT 'BOTH',
  PRIMARY KEY (tool_pk1, entitlement)
);
