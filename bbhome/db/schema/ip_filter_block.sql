-- Requests that IP filters turned away (blackboard.platform.ipfilter.IpFilterBlock, IpFilterBlockDAO).
CREATE SEQUENCE IF NOT EXISTS ip_filter_block_seq;
CREATE TABLE ip_filter_block (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('ip_filter_block_seq'),
  users_pk1    INTEGER NOT NULL,
  ip_address   VARCHAR(64) NOT NULL,
  column_name  VARCHAR(64) NOT NULL,
  ref_pk1      INTEGER NOT NULL,
  dtcreated    TIMESTAMP NOT NULL DEFAULT now()
);
CREATE INDEX ip_filter_block_ref_ix ON ip_filter_block (column_name, ref_pk1);

-- Create procedure called by InsertProcedureQuery when IpFilterBlockDAO records a block.
CREATE OR REPLACE FUNCTION ip_filter_block_cr(OUT p_pk1 BIGINT, p_users_pk1 BIGINT, p_ip_address VARCHAR,
                                              p_column_name VARCHAR, p_ref_pk1 BIGINT, p_dtcreated TIMESTAMP)
AS $$
BEGIN
  INSERT INTO ip_filter_block (users_pk1, ip_address, column_name, ref_pk1, dtcreated)
  VALUES (p_users_pk1, p_ip_address, p_column_name, p_ref_pk1, COALESCE(p_dtcreated, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
