-- IP filters of courses, organizations and other objects (blackboard.platform.ipfilter.IpFilter,
-- IpFilterDAO); column_name and ref_pk1 name the object the filter belongs to, e.g.
-- design_template_pk1 and the course design template's id for the global course filters.
CREATE SEQUENCE IF NOT EXISTS ip_filter_seq;
CREATE TABLE ip_filter (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('ip_filter_seq'),
  column_name     VARCHAR(64) NOT NULL,
  ref_pk1         INTEGER NOT NULL,
  ip_address      VARCHAR(64) NOT NULL,
  subnet_mask     VARCHAR(64) NOT NULL DEFAULT '255.255.255.255',
  allow_ind       CHAR(1) NOT NULL DEFAULT 'Y',
  priority_order  INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ip_filter_ref_ix ON ip_filter (column_name, ref_pk1);

-- Create procedure called by InsertProcedureQuery when IpFilterDAO persists a new filter.
CREATE OR REPLACE FUNCTION ip_filter_cr(OUT p_pk1 BIGINT, p_ip_address VARCHAR, p_subnet_mask VARCHAR,
                                        p_priority_order INTEGER, p_allow_ind VARCHAR,
                                        p_column_name VARCHAR, p_ref_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO ip_filter (ip_address, subnet_mask, priority_order, allow_ind, column_name, ref_pk1)
  VALUES (p_ip_address, COALESCE(p_subnet_mask, '255.255.255.255'), COALESCE(p_priority_order, 0),
          COALESCE(p_allow_ind, 'Y'), p_column_name, p_ref_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
