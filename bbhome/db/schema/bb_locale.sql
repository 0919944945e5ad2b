-- Installed and copied language packs: one row per locale code (BbLocaleDbLoader / BbLocaleDbPersister).
CREATE TABLE bb_locale (
  locale VARCHAR(50) NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  alias VARCHAR(255),
  based_on_locale VARCHAR(50),
  bb_version VARCHAR(50),
  lp_version VARCHAR(50),
  vendor_id VARCHAR(255),
  vendor_name VARCHAR(255),
  vendor_url VARCHAR(1000),
  vendor_desc VARCHAR(4000),
  calendar_type VARCHAR(50),
  left_to_right_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  editable_ind CHAR(1) DEFAULT 'N' NOT NULL,
  available_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  user_enabled_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  course_enabled_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  org_enabled_ind CHAR(1) DEFAULT 'Y' NOT NULL,
  ultra_compat_ind CHAR(1) DEFAULT 'N' NOT NULL,
  ultra_override_code VARCHAR(50)
);
