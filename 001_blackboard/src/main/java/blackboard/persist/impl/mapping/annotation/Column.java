package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that the annotated class member is a column mapping to a matching
 * DB column by the values passed in to the annotation. All classes that have
 * mapped fields must be annotated as a Table
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
  /**
   * Column names
   */
  String[] value();

  /**
   * Mapping name; when empty, the field name without its leading underscore
   * is used
   */
  String def() default "";

  /**
   * This field holds a large amount of text (only used for String mapping)
   */
  boolean lob() default false;

  /**
   * This field will hold multi byte character (mainly for strings)
   */
  boolean multiByte() default false;

  /**
   * Extended Data flag - whether or not this field is simple or not (should be
   * explicit and not rely on naming)
   */
  boolean simple() default false;

  /**
   * Specifies the scale value for the BigDecimalMapping. Only use if you
   * plan to have BigDecimalMapping
   */
  int    bigDecimalScale() default 15;

  /**
   * <p>
   * Flag to indicate whether or not to persist the underlying value as a
   * floating point value. If the field is not a big decimal instance then
   * this flag is ignored.
   * </p>
   * <p>
   * Note: values that do not fit within the precision of a floating point
   * value lose precision when persisted this way.
   * </p>
   */
  boolean bigDecimalPersistedAsDouble() default false;
}
