-- Content handlers (blackboard.platform.plugin.ContentHandler, mapped by ContentHandlerDbMap;
-- ContentHandlerDbLoaderImpl, ContentHandlerDbPersisterImpl) and their create-menu entries
-- (content_handler_types, blackboard.platform.plugin.ContentHandlerType through ContentHandlerTypeDAO).
-- A handler belongs to a plug-in, a proxy tool or an LTI placement, or to the platform itself.
-- availability is its system-wide setting (ToolSettings.Availability), DefaultOn as a new ContentHandler has.
CREATE SEQUENCE IF NOT EXISTS content_handlers_seq;
CREATE TABLE content_handlers (
  pk1                 INTEGER PRIMARY KEY DEFAULT nextval('content_handlers_seq'),
  handle              VARCHAR(255) NOT NULL UNIQUE,
  name                VARCHAR(255),
  application         VARCHAR(255),
  http_actn_create    VARCHAR(1000),
  http_actn_modify    VARCHAR(1000),
  http_actn_remove    VARCHAR(1000),
  http_actn_view      VARCHAR(1000),
  http_actn_cp_view   VARCHAR(1000),
  icon_toolbar        VARCHAR(1000),
  icon_list           VARCHAR(1000),
  plugins_pk1         INTEGER REFERENCES plugins (pk1) ON DELETE CASCADE,
  proxy_tools_pk1     INTEGER,
  blti_placement_pk1  INTEGER,
  available_ind       CHAR(1) NOT NULL DEFAULT 'Y',
  alignable_ind       CHAR(1) NOT NULL DEFAULT 'N',
  can_copy_ind        CHAR(1) NOT NULL DEFAULT 'Y',
  availability        VARCHAR(20) NOT NULL DEFAULT 'DefaultOn'
);

CREATE SEQUENCE IF NOT EXISTS content_handler_types_seq;
CREATE TABLE content_handler_types (
  pk1                   INTEGER PRIMARY KEY DEFAULT nextval('content_handler_types_seq'),
  content_handlers_pk1  INTEGER NOT NULL REFERENCES content_handlers (pk1) ON DELETE CASCADE,
  action_type           VARCHAR(50),
  create_text           VARCHAR(50)
);

-- Create procedure of content_handlers (InsertProcedureQuery): the key as output, then the insert
-- columns in the order of ContentHandlerDbMap.
CREATE OR REPLACE FUNCTION content_handlers_cr(OUT p_pk1 BIGINT, p_handle VARCHAR, p_name VARCHAR,
    p_application VARCHAR, p_http_actn_create VARCHAR, p_http_actn_modify VARCHAR,
    p_http_actn_remove VARCHAR, p_http_actn_view VARCHAR, p_http_actn_cp_view VARCHAR,
    p_icon_toolbar VARCHAR, p_icon_list VARCHAR, p_plugins_pk1 BIGINT, p_proxy_tools_pk1 BIGINT,
    p_blti_placement_pk1 BIGINT, p_available_ind VARCHAR, p_alignable_ind VARCHAR,
    p_can_copy_ind VARCHAR, p_availability VARCHAR)
AS $$
BEGIN
  INSERT INTO content_handlers (handle, name, application, http_actn_create, http_actn_modify,
                                http_actn_remove, http_actn_view, http_actn_cp_view, icon_toolbar,
                                icon_list, plugins_pk1, proxy_tools_pk1, blti_placement_pk1,
                                available_ind, alignable_ind, can_copy_ind, availability)
  VALUES (p_handle, p_name, p_application, p_http_actn_create, p_http_actn_modify, p_http_actn_remove,
          p_http_actn_view, p_http_actn_cp_view, p_icon_toolbar, p_icon_list, p_plugins_pk1,
          p_proxy_tools_pk1, p_blti_placement_pk1, COALESCE(p_available_ind, 'Y'),
          COALESCE(p_alignable_ind, 'N'), COALESCE(p_can_copy_ind, 'Y'), COALESCE(p_availability, 'DefaultOn'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Remove procedure of content_handlers (DeleteProcedureQuery); the types go with the handler.
CREATE OR REPLACE FUNCTION content_handlers_rm(p_pk1 BIGINT) RETURNS VOID
AS $$
BEGIN
  DELETE FROM content_handlers WHERE pk1 = p_pk1;
END;
$$ LANGUAGE plpgsql;

-- Create procedure of content_handler_types (SimpleDAO): the key as output, then handler, action
-- type and create text.
CREATE OR REPLACE FUNCTION content_handler_types_cr(OUT p_pk1 BIGINT, p_content_handlers_pk1 BIGINT,
    p_action_type VARCHAR, p_create_text VARCHAR)
AS $$
BEGIN
  INSERT INTO content_handler_types (content_handlers_pk1, action_type, create_text)
  VALUES (p_content_handlers_pk1, p_action_type, p_create_text)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
