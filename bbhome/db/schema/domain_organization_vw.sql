-- The organizations of each administrative domain, as CourseSearch joins them: the default domain
-- spans every organization (service level 'C'), another domain its collection of organizations
-- (domain_collection coll_type 'O'). Needs course_main and domain.
CREATE OR REPLACE VIEW domain_organization_vw AS
  SELECT d.pk1 AS domain_pk1, cm.pk1 AS course_main_pk1
    FROM domain d, course_main cm
   WHERE d.default_ind = 'Y' AND cm.service_level = 'C'
  UNION
  SELECT dc.domain_pk1, dc.obj_pk1
    FROM domain_collection dc
   WHERE dc.coll_type = 'O';
