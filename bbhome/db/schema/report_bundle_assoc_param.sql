-- Report parameter values stored for a report bundle association
-- (blackboard.platform.reporting.service.impl.BundleAssociationParameterValue).
CREATE SEQUENCE IF NOT EXISTS report_bundle_assoc_param_seq;
CREATE TABLE report_bundle_assoc_param (
  pk1                      INTEGER PRIMARY KEY DEFAULT nextval('report_bundle_assoc_param_seq'),
  report_bundle_assoc_pk1  INTEGER NOT NULL REFERENCES report_bundle_assoc (pk1) ON DELETE CASCADE,
  report_def_pk1           INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  name                     VARCHAR(255) NOT NULL,
  value                    VARCHAR(4000)
);
