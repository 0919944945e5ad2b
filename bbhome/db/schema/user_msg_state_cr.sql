-- Create procedure of user_msg_state, called by InsertProcedureQuery ("{call user_msg_state_cr(...)}")
-- when UserMsgStateDbPersisterImpl stores a new read state: the insert columns of
-- UserMsgStateDbMap in map order, the key as output.
CREATE OR REPLACE FUNCTION user_msg_state_cr(OUT p_pk1 BIGINT, p_msgmain_pk1 BIGINT, p_users_pk1 BIGINT,
                                             p_read_state_ind VARCHAR, p_msg_read_count INTEGER,
                                             p_flag_ind VARCHAR)
AS $$
BEGIN
  INSERT INTO user_msg_state (msgmain_pk1, users_pk1, read_state_ind, msg_read_count, flag_ind)
  VALUES (p_msgmain_pk1, p_users_pk1, COALESCE(p_read_state_ind, 'N'), COALESCE(p_msg_read_count, 0),
          COALESCE(p_flag_ind, 'N'))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
