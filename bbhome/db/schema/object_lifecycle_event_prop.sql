-- Changed properties of lifecycle events (blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl,
-- stored by ObjectLifecycleEventPropertyImplDAO): UserLifecycleEventManagerImpl records each user property
-- that an update changed (old and new value), the session key of the update, and the user name of a
-- deleted user.
CREATE SEQUENCE IF NOT EXISTS object_lifecycle_event_prop_seq;
CREATE TABLE object_lifecycle_event_prop (
  pk1                         INTEGER PRIMARY KEY DEFAULT nextval('object_lifecycle_event_prop_seq'),
  object_lifecycle_event_pk1  INTEGER NOT NULL REFERENCES object_lifecycle_event (pk1) ON DELETE CASCADE,
  property                    VARCHAR(255) NOT NULL,
  old_value                   VARCHAR(4000),
  new_value                   VARCHAR(4000)
);
CREATE INDEX object_lifecycle_event_prop_ie ON object_lifecycle_event_prop (object_lifecycle_event_pk1);

-- Create procedure called by InsertProcedureQuery when SimpleDAO persists a new property.
CREATE OR REPLACE FUNCTION object_lifecycle_event_prop_cr(OUT p_pk1 BIGINT, p_object_lifecycle_event_pk1 BIGINT,
                                                          p_property VARCHAR, p_old_value VARCHAR, p_new_value VARCHAR)
AS $$
BEGIN
  INSERT INTO object_lifecycle_event_prop (object_lifecycle_event_pk1, property, old_value, new_value)
  VALUES (p_object_lifecycle_event_pk1, p_property, p_old_value, p_new_value)
  RETURNING pk1 INTO p_pk1;
END;
$$ LANGUAGE plpgsql;
