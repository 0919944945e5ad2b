-- LTI 2.0 tool proxies, mapped by blackboard.data.blti.LTIToolProxy (LTIToolProxyDAO); lti_message
-- and lti_resource_handler refer to pk1 by lti_tool_proxy_pk1.
CREATE SEQUENCE IF NOT EXISTS lti_tool_proxy_seq;
CREATE TABLE lti_tool_proxy (
  pk1              INTEGER PRIMARY KEY DEFAULT nextval('lti_tool_proxy_seq'),
  tool_proxy_guid  VARCHAR(255) NOT NULL
);
CREATE UNIQUE INDEX lti_tool_proxy_guid_uk ON lti_tool_proxy (tool_proxy_guid);
