-- Observer associations (blackboard.persist.user.observer.ObserverAssociation, ObserverAssociationDbMap),
-- written by ObserverAssociationDAO and read by the observer queries (ObserverSimpleFindDTOQuery):
-- the observer (observer_pk1) observes the user (users_pk1). Needs users.
CREATE SEQUENCE IF NOT EXISTS observer_user_seq;
CREATE TABLE observer_user (
  pk1           INTEGER PRIMARY KEY DEFAULT nextval('observer_user_seq'),
  observer_pk1  INTEGER NOT NULL REFERENCES users (pk1) ON DELETE CASCADE,
  users_pk1     INTEGER NOT NULL REFERENCES users (pk1) ON DELETE CASCADE,
  row_status    INTEGER NOT NULL DEFAULT 0,
  UNIQUE (observer_pk1, users_pk1)
);
