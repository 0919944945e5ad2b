-- Tag values, one row per distinct value, mapped by blackboard.platform.tagging.Tag.
CREATE SEQUENCE IF NOT EXISTS tag_seq;
CREATE TABLE tag (
  pk1        INTEGER PRIMARY KEY DEFAULT nextval('tag_seq'),
  tag_value  VARCHAR(255) NOT NULL UNIQUE
);
