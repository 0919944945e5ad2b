/*
 * Declares the operations on grading schemas: copying, creating, reading by id, by course, by
 * course and type, or by name, editing the system default schema, removing one, and checking that
 * a schema belongs to a course. Every method except the default custom symbols lookup declares
 * BbSecurityException.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Manages the grading schemas (grade display scales) of courses and the system's default schema.
 */
public interface GradingSchemaManager
{
  void copyGradingSchema(Id srcSchemaId, String newTitle) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException;
  void createGradingSchema(GradingSchema s) throws BbSecurityException;
  /**
   * The one-argument overload above takes no processSymbols flag, so callers pick this form when
   * they need to set it.
   */
  void createGradingSchema(GradingSchema s, boolean processSymbols) throws BbSecurityException;
  DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
  GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
  List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException;
  /**
   * Adds a book version to the plain course lookup; getGradingSchemasWithSymbols takes a book
   * version the same way.
   */
  List<GradingSchema> getGradingSchemaForCourse(Id courseId, long bookVersion) throws PersistenceRuntimeException, BbSecurityException;
  GradingSchema getGradingSchemaIdForCourseAndType(Id courseId, BaseGradingSchema.Type type) throws PersistenceRuntimeException, BbSecurityException;
  List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException;
  List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException;
  void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException;
  void removeGradingSchema(Id id) throws BbSecurityException;
  /**
   * Declares no exceptions at all, unlike every other method in this interface.
   */
  List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols();
  boolean validateGradingSchemaBelongsToCourse(Id schemaId, Id courseId) throws BbSecurityException, PersistenceRuntimeException;
}
