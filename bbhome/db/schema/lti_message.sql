-- Messages (launch kinds) of LTI tool proxies, mapped by blackboard.data.blti.LTIMessage
-- (LTIMessageDAO). A message belongs either to a tool proxy (lti_tool_proxy_pk1) or to one of its
-- resource handlers (lti_resource_handler_pk1, see lti_resource_handler.sql); blti_placement
-- refers to it by lti_message_pk1. No foreign keys, so that the files load in any order.
CREATE SEQUENCE IF NOT EXISTS lti_message_seq;
CREATE TABLE lti_message (
  pk1                       INTEGER PRIMARY KEY DEFAULT nextval('lti_message_seq'),
  lti_tool_proxy_pk1        INTEGER,
  lti_resource_handler_pk1  INTEGER,
  message_type              VARCHAR(255),
  path                      VARCHAR(1024),
  enabled_capabilities      VARCHAR(4000)
);
CREATE INDEX lti_message_proxy_ix ON lti_message (lti_tool_proxy_pk1);
CREATE INDEX lti_message_handler_ix ON lti_message (lti_resource_handler_pk1);
