-- The catalog entry points that blackboard.platform.module.ModuleUtil reads by internal handle:
-- the course and organization catalogs, as the classic pages and the portal (My...) link to them.
INSERT INTO navigation_item (internal_handle, label, description, href, family)
VALUES ('classic_course_catalog', 'Course Catalog', 'Browse the courses of the catalog',
        '/webapps/blackboard/execute/viewCatalog?type=Course', 'classic_course_catalog'),
       ('my_course_catalog', 'Browse Course Catalog', 'Browse the courses of the catalog from My Courses',
        '/webapps/blackboard/execute/viewCatalog?type=Course&context=mybb', 'my_course_catalog'),
       ('classic_club_catalog', 'Organization Catalog', 'Browse the organizations of the catalog',
        '/webapps/blackboard/execute/viewCatalog?type=Club', 'classic_club_catalog'),
       ('my_club_catalog', 'Browse Organization Catalog', 'Browse the organizations of the catalog from My Organizations',
        '/webapps/blackboard/execute/viewCatalog?type=Club&context=mybb', 'my_club_catalog');
