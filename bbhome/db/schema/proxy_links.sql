-- Links a proxy tool registers (blackboard.platform.proxytool.dao.ProxyLink): the URL, relative to
-- the tool's base URL, that an event type (course-deleted, ping, ...) is posted to, for the tool or
-- for one of its content handlers.
CREATE TABLE proxy_links (
  pk1                   SERIAL PRIMARY KEY,
  proxy_tools_pk1       INTEGER NOT NULL REFERENCES proxy_tools (pk1) ON DELETE CASCADE,
  link_type             VARCHAR(64) NOT NULL,
  url                   VARCHAR(1024) NOT NULL,
  submit_method         VARCHAR(10) DEFAULT 'POST',
  target_location       VARCHAR(255),
  return_type           VARCHAR(64),
  content_handlers_pk1  INTEGER
);
