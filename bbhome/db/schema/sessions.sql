-- Sessions of the platform (blackboard.platform.session.impl.SessionDAO, BbSessionImpl). A row is
-- created by sessions_cr, removed with its string attributes (session_keys) by sessions_rm or,
-- for a comma-separated list of ids, sessions_batch_rm. "timestamp" is the last access time, from
-- which the session invalidation task finds expired sessions.
CREATE SEQUENCE IF NOT EXISTS sessions_seq;
CREATE TABLE sessions (
  session_id          BIGINT PRIMARY KEY DEFAULT nextval('sessions_seq'),
  user_id             VARCHAR(100),
  md5                 VARCHAR(64) NOT NULL UNIQUE,
  secured_md5         VARCHAR(64) CONSTRAINT sessions_ak3 UNIQUE,
  batch_uid           VARCHAR(256),
  timestamp           TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  one_time_token      VARCHAR(64),
  user_id_pk1         INTEGER,
  user_id_sos_id_pk2  INTEGER,
  fingerprint         VARCHAR(256),
  file_server_md5     VARCHAR(64),
  file_one_time_md5   VARCHAR(64),
  flags               INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX sessions_timestamp_ix ON sessions (timestamp);
CREATE INDEX sessions_user_ix ON sessions (user_id_pk1);
CREATE INDEX sessions_file_server_md5_ix ON sessions (file_server_md5);

-- Inserts a session; the parameters follow SessionDAO's map (the generated id first, as output).
CREATE FUNCTION sessions_cr(OUT p_session_id BIGINT, p_md5 VARCHAR, p_secured_md5 VARCHAR,
                            p_file_server_md5 VARCHAR, p_file_one_time_md5 VARCHAR, p_flags INTEGER) AS $$
  INSERT INTO sessions (md5, secured_md5, file_server_md5, file_one_time_md5, flags)
  VALUES (p_md5, p_secured_md5, p_file_server_md5, p_file_one_time_md5, COALESCE(p_flags, 0))
  RETURNING session_id
$$ LANGUAGE SQL;

-- Removes a session and its attributes.
CREATE FUNCTION sessions_rm(p1 BIGINT) RETURNS VOID AS $$
  DELETE FROM session_keys WHERE sessions_pk1 = p1;
  DELETE FROM sessions WHERE session_id = p1;
$$ LANGUAGE SQL;

-- Removes the sessions (and their attributes) whose ids are listed, separated by str_delimiter.
CREATE FUNCTION sessions_batch_rm(session_ids VARCHAR, str_delimiter VARCHAR) RETURNS VOID AS $$
  DELETE FROM session_keys WHERE sessions_pk1 IN
    (SELECT trim(s)::BIGINT FROM unnest(string_to_array(session_ids, str_delimiter)) AS s WHERE trim(s) <> '');
  DELETE FROM sessions WHERE session_id IN
    (SELECT trim(s)::BIGINT FROM unnest(string_to_array(session_ids, str_delimiter)) AS s WHERE trim(s) <> '');
$$ LANGUAGE SQL;
