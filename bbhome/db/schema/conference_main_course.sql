-- The course's own discussion board (conference_main with no group), which CourseMapManagerImpl and
-- ConferenceDbLoader.loadByCourseId expect every course to have: made, named as the course, when
-- the course is inserted. Needs course_main and conference_main.
CREATE OR REPLACE FUNCTION conference_main_for_course() RETURNS TRIGGER AS $$
BEGIN
  INSERT INTO conference_main (crsmain_pk1, name) VALUES (NEW.pk1, NEW.course_name);
  RETURN NEW;
END
$$ LANGUAGE plpgsql;

CREATE TRIGGER course_main_conference AFTER INSERT ON course_main
  FOR EACH ROW EXECUTE FUNCTION conference_main_for_course();
