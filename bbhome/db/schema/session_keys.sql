-- String attributes of sessions (blackboard.platform.session.impl.SessionKeyDAO), used when the
-- session attribute cache is not persistent. Values of up to 4000 characters are kept in the
-- searchable short_value, longer ones in long_value.
CREATE TABLE session_keys (
  pk1           SERIAL PRIMARY KEY,
  sessions_pk1  BIGINT NOT NULL,
  key_name      VARCHAR(255) NOT NULL,
  short_value   VARCHAR(4000),
  long_value    TEXT,
  UNIQUE (sessions_pk1, key_name)
);

CREATE INDEX session_keys_name_value_ix ON session_keys (key_name, short_value);
