-- Settings of LTI 2.0 tools (blackboard.data.blti.LTIToolConfig, LTIToolConfigDAO): the tool proxy
-- (lti_tool_proxy), the domain config of its hosts (blti_domain_config) and whether it may launch
-- (config_status, the name of LTIToolConfig.Status).
CREATE TABLE lti_tool_config (
  pk1                    SERIAL PRIMARY KEY,
  tool_proxy_pk1         INTEGER,
  blti_domain_config_pk1 INTEGER,
  config_status          VARCHAR(20) NOT NULL DEFAULT 'NeedsApproval'
);
CREATE INDEX lti_tool_config_proxy_ie ON lti_tool_config (tool_proxy_pk1);

-- Create procedure called by InsertProcedureQuery: the insert columns in map order, the key as output.
CREATE OR REPLACE FUNCTION lti_tool_config_cr(OUT p_pk1 BIGINT, p_tool_proxy_pk1 BIGINT,
                                              p_blti_domain_config_pk1 BIGINT, p_config_status VARCHAR)
AS $$
BEGIN
  INSERT INTO lti_tool_config (tool_proxy_pk1, blti_domain_config_pk1, config_status)
  VALUES (p_tool_proxy_pk1, p_blti_domain_config_pk1, COALESCE(p_config_status, 'NeedsApproval'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
