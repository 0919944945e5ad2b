-- Cartridge downloads, mapped by blackboard.data.cartridge.CartridgeDownload (CartridgeDownloadDAO):
-- one row per session id that the cartridge server gave a download, with the state it reached
-- (P pending, I in progress, R failed/retry, D failed/do not retry, F failed/fatal, U unpacking,
-- C complete).
CREATE SEQUENCE IF NOT EXISTS cartridge_download_seq;
CREATE TABLE cartridge_download (
  pk1                   INTEGER PRIMARY KEY DEFAULT nextval('cartridge_download_seq'),
  cartridge_session_id  VARCHAR(255) NOT NULL,
  download_status       CHAR(1) NOT NULL DEFAULT 'P',
  crsmain_pk1           INTEGER REFERENCES course_main (pk1) ON DELETE CASCADE
);
CREATE UNIQUE INDEX cartridge_download_sid_ix ON cartridge_download (cartridge_session_id);

-- Create procedure called by InsertProcedureQuery when CartridgeDownloadDAO persists a new download
-- (CartridgeDownloadManager.importCartridge).
CREATE OR REPLACE FUNCTION cartridge_download_cr(OUT p_pk1 BIGINT, p_cartridge_session_id VARCHAR,
                                                 p_download_status VARCHAR, p_crsmain_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO cartridge_download (cartridge_session_id, download_status, crsmain_pk1)
  VALUES (p_cartridge_session_id, COALESCE(p_download_status, 'P'), p_crsmain_pk1)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
