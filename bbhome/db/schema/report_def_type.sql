-- Report types of a report definition (blackboard.platform.reporting.service.impl.ReportDefinitionType;
-- the name is a SystemReportType name such as course.content).
CREATE SEQUENCE IF NOT EXISTS report_def_type_seq;
CREATE TABLE report_def_type (
  pk1             INTEGER PRIMARY KEY DEFAULT nextval('report_def_type_seq'),
  report_def_pk1  INTEGER NOT NULL REFERENCES report_def (pk1) ON DELETE CASCADE,
  name            VARCHAR(255) NOT NULL
);
