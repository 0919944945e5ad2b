-- Associations of report bundles with deployments (blackboard.platform.reporting.BundleAssociation,
-- BundleAssociationDAO). deployment_pk1 refers to the deployment table of the deployments' own part.
CREATE SEQUENCE IF NOT EXISTS report_bundle_assoc_seq;
CREATE TABLE report_bundle_assoc (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('report_bundle_assoc_seq'),
  deployment_pk1  INTEGER
);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new association.
CREATE OR REPLACE FUNCTION report_bundle_assoc_cr(OUT p_pk1 BIGINT, p_deployment_pk1 BIGINT)
AS $$
BEGIN
  INSERT INTO report_bundle_assoc (deployment_pk1) VALUES (p_deployment_pk1) RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
