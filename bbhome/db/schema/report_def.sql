-- Reports that the system offers (blackboard.platform.reporting.ReportDefinition, loaded by
-- ReportDefinitionDbLoaderImpl): unique name, display name and title, the report package folder
-- under reporting/reportdefs, the provider key (BIRT) and the definition file in the package.
CREATE SEQUENCE IF NOT EXISTS report_def_seq;
CREATE TABLE report_def (
  pk1              INTEGER PRIMARY KEY DEFAULT nextval('report_def_seq'),
  persistent_name  VARCHAR(255) NOT NULL UNIQUE,
  name             VARCHAR(255),
  title            VARCHAR(255),
  package_name     VARCHAR(255) NOT NULL,
  provider         VARCHAR(50) NOT NULL,
  definition_file  VARCHAR(255) NOT NULL
);
