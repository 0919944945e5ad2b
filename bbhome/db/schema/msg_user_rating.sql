-- Ratings that users give discussion posts (1 to 5), one row per user and post.
CREATE SEQUENCE IF NOT EXISTS msg_user_rating_seq;
CREATE TABLE msg_user_rating (
  pk1          INTEGER PRIMARY KEY DEFAULT nextval('msg_user_rating_seq'),
  msgmain_pk1  INTEGER NOT NULL REFERENCES msg_main (pk1) ON DELETE CASCADE,
  users_pk1    INTEGER NOT NULL,
  rating       INTEGER NOT NULL,
  UNIQUE (msgmain_pk1, users_pk1)
);
