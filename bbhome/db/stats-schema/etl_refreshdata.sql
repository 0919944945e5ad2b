-- Statistics database (bb_bb60_stats, user bb_bb60_stats): the refresh procedure that
-- ETLManagerImpl calls (StoredProcedureQuery "etl_refreshdata", flags Y/N for the activity
-- accumulator data and for the other data). In this plainest form it records each refresh with
-- its flags in etl_refresh_run; the statistics tables it fills come with the statistics schema.
-- Load with: PGPASSWORD=bb psql -h 127.0.0.1 -U bb_bb60_stats -d bb_bb60_stats -f <this file>
CREATE TABLE IF NOT EXISTS etl_refresh_run (
  pk1                 SERIAL PRIMARY KEY,
  include_aa_ind      CHAR(1) NOT NULL,
  include_non_aa_ind  CHAR(1) NOT NULL,
  run_date            TIMESTAMP NOT NULL DEFAULT now()
);

CREATE OR REPLACE FUNCTION etl_refreshdata(include_aa_ind VARCHAR, include_non_aa_ind VARCHAR) RETURNS void
AS $$
BEGIN
  IF include_aa_ind NOT IN ('Y', 'N') OR include_non_aa_ind NOT IN ('Y', 'N') THEN
    RAISE EXCEPTION 'etl_refreshdata: flags must be Y or N, got % and %', include_aa_ind, include_non_aa_ind;
  END IF;
  INSERT INTO etl_refresh_run (include_aa_ind, include_non_aa_ind) VALUES (include_aa_ind, include_non_aa_ind);
END;
$$ LANGUAGE plpgsql;
