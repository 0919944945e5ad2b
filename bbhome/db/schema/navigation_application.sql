-- Tools (applications) of the platform (blackboard.data.navigation.NavigationApplication, mapped by
-- NavigationApplicationDbMap; read by NavigationApplicationDbLoaderImpl, written by
-- NavigationApplicationDbPersisterImpl with plain INSERT/UPDATE). Availability columns hold the names of
-- ToolSettings.Availability (LockedOn, DefaultOn, LockedOff, DefaultOff).
CREATE SEQUENCE IF NOT EXISTS navigation_application_seq;
CREATE TABLE navigation_application (
  pk1                              INTEGER PRIMARY KEY DEFAULT nextval('navigation_application_seq'),
  application                      VARCHAR(255) NOT NULL UNIQUE,
  name                             VARCHAR(255),
  label                            VARCHAR(255),
  description                      VARCHAR(1000),
  large_icon                       VARCHAR(255),
  small_icon                       VARCHAR(255),
  tree_icon                        VARCHAR(255),
  blti_placement_pk1               INTEGER,
  plugins_pk1                      INTEGER,
  proxy_tools_pk1                  INTEGER,
  system_tool_ind                  CHAR(1) NOT NULL DEFAULT 'N',
  course_tool_ind                  CHAR(1) NOT NULL DEFAULT 'N',
  org_tool_ind                     CHAR(1) NOT NULL DEFAULT 'N',
  group_tool_ind                   CHAR(1) NOT NULL DEFAULT 'N',
  disabled_ind                     CHAR(1) NOT NULL DEFAULT 'N',
  system_enabled                   VARCHAR(20) NOT NULL DEFAULT 'DefaultOn',
  system_guest_enabled             VARCHAR(20) NOT NULL DEFAULT 'DefaultOff',
  system_observer_enabled          VARCHAR(20) NOT NULL DEFAULT 'DefaultOff',
  course_enabled                   VARCHAR(20) NOT NULL DEFAULT 'DefaultOn',
  course_guest_enabled             VARCHAR(20) NOT NULL DEFAULT 'DefaultOff',
  course_observer_enabled          VARCHAR(20) NOT NULL DEFAULT 'DefaultOff',
  org_enabled                      VARCHAR(20) NOT NULL DEFAULT 'DefaultOn',
  org_guest_enabled                VARCHAR(20) NOT NULL DEFAULT 'DefaultOff',
  org_observer_enabled             VARCHAR(20) NOT NULL DEFAULT 'DefaultOff',
  course_group_enabled_ind         CHAR(1) NOT NULL DEFAULT 'Y',
  course_group_guest_enabled_ind   CHAR(1) NOT NULL DEFAULT 'N',
  course_group_obsrvr_enabled_ind  CHAR(1) NOT NULL DEFAULT 'N',
  org_group_enabled_ind            CHAR(1) NOT NULL DEFAULT 'Y',
  org_group_guest_enabled_ind      CHAR(1) NOT NULL DEFAULT 'N',
  org_group_obsrvr_enabled_ind     CHAR(1) NOT NULL DEFAULT 'N'
);

-- The course tools that the platform itself names (CourseNavigationApplicationType): on by default
-- in courses and organizations; the course's own row (course_application) may turn one off.
-- CommonGradebookUtils.canUserViewGradesInCourse needs student_gradebook, the notification modules
-- their parent tool (announcements, content).
INSERT INTO navigation_application (application, name, label, course_tool_ind, org_tool_ind, group_tool_ind)
VALUES ('adaptive_release', 'Adaptive Release', 'Adaptive Release', 'Y', 'Y', 'N'),
       ('announcements', 'Announcements', 'Announcements', 'Y', 'Y', 'N'),
       ('blogs', 'Blogs', 'Blogs', 'Y', 'Y', 'Y'),
       ('collaboration', 'Collaboration', 'Collaboration', 'Y', 'Y', 'Y'),
       ('content', 'Content Area', 'Content Area', 'Y', 'Y', 'N'),
       ('discussion_board', 'Discussion Board', 'Discussion Board', 'Y', 'Y', 'Y'),
       ('groups', 'Groups', 'Groups', 'Y', 'Y', 'N'),
       ('journal', 'Journals', 'Journals', 'Y', 'Y', 'Y'),
       ('messages', 'Messages', 'Messages', 'Y', 'Y', 'N'),
       ('review_status', 'Review Status', 'Review Status', 'Y', 'Y', 'N'),
       ('staff_information', 'Contacts', 'Contacts', 'Y', 'Y', 'N'),
       ('student_gradebook', 'My Grades', 'My Grades', 'Y', 'Y', 'N')
ON CONFLICT (application) DO NOTHING;
