-- Lifecycle events of objects of any type (blackboard.platform.lifecycle.event.ObjectLifecycleEvent,
-- stored by ObjectLifecycleEventDAO): CourseLifecycleEventManagerImpl records a deleted course,
-- UserLifecycleEventManagerImpl created, updated and deleted users. object_type holds the data type
-- name of the object, event_type C, U or D.
CREATE SEQUENCE IF NOT EXISTS object_lifecycle_event_seq;
CREATE TABLE object_lifecycle_event (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('object_lifecycle_event_seq'),
  object_pk1   INTEGER NOT NULL,
  object_type  VARCHAR(255) NOT NULL,
  event_type   CHAR(1) NOT NULL,
  dtcreated    TIMESTAMP NOT NULL DEFAULT now()
);
CREATE INDEX object_lifecycle_event_obj_ix ON object_lifecycle_event (object_pk1, object_type);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new event.
CREATE OR REPLACE FUNCTION object_lifecycle_event_cr(OUT p_pk1 BIGINT, p_object_pk1 BIGINT, p_object_type VARCHAR,
                                                     p_event_type VARCHAR, p_dtcreated TIMESTAMP)
AS $$
BEGIN
  INSERT INTO object_lifecycle_event (object_pk1, object_type, event_type, dtcreated)
  VALUES (p_object_pk1, p_object_type, p_event_type, COALESCE(p_dtcreated, now()))
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
