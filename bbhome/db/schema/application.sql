-- The tools as ContentHandlerDbLoaderImpl reads them (the content handlers a course may offer): each
-- tool of navigation_application with enabled_mask, whose bits say where it is on (1 the system, 2
-- courses, 4 organizations); a disabled tool, or one locked off there, has the bit unset. Needs
-- navigation_application.
CREATE OR REPLACE VIEW application AS
SELECT pk1, application, name, label,
       CASE WHEN disabled_ind = 'Y' THEN 0
            ELSE (CASE WHEN system_tool_ind = 'Y' AND system_enabled <> 'LockedOff' THEN 1 ELSE 0 END)
               + (CASE WHEN course_tool_ind = 'Y' AND course_enabled <> 'LockedOff' THEN 2 ELSE 0 END)
               + (CASE WHEN org_tool_ind = 'Y' AND org_enabled <> 'LockedOff' THEN 4 ELSE 0 END)
       END AS enabled_mask
FROM navigation_application;
