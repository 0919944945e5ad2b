-- Tags of a report bundle association (blackboard.platform.reporting.service.impl.BundleAssociationTag).
CREATE SEQUENCE IF NOT EXISTS report_bundle_assoc_tag_seq;
CREATE TABLE report_bundle_assoc_tag (
  pk1                      INTEGER PRIMARY KEY DEFAULT nextval('report_bundle_assoc_tag_seq'),
  report_bundle_assoc_pk1  INTEGER NOT NULL REFERENCES report_bundle_assoc (pk1) ON DELETE CASCADE,
  tag_pk1                  INTEGER NOT NULL REFERENCES tag (pk1) ON DELETE CASCADE
);
