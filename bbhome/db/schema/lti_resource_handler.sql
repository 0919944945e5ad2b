-- Resource handlers of LTI tool proxies, mapped by blackboard.data.blti.LTIResourceHandler
-- (LTIResourceHandlerDAO). lti_tool_proxy_pk1 refers to the tool proxy; the messages of a handler
-- (lti_message.lti_resource_handler_pk1) refer to pk1 (no foreign keys, so that the files load in
-- any order).
CREATE SEQUENCE IF NOT EXISTS lti_resource_handler_seq;
CREATE TABLE lti_resource_handler (
  pk1                 INTEGER PRIMARY KEY DEFAULT nextval('lti_resource_handler_seq'),
  lti_tool_proxy_pk1  INTEGER NOT NULL,
  resource_type_code  VARCHAR(255),
  name                VARCHAR(255)
);
CREATE INDEX lti_resource_handler_proxy_ix ON lti_resource_handler (lti_tool_proxy_pk1);
