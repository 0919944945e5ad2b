/*
 * Reads and writes grading schemas and the default schema for the gradebook. Each public method
 * first runs a GradebookSecurityUtil check with the constructor's flag: full gradebook access for
 * writes, metadata viewing for reads. It then hands off to the schema DAOs. Every schema write
 * goes through saveSchema, which stores the schema row and then, for tabular schemas, its symbol
 * rows. Course listings mark each schema as in use when a gradebook column of the course refers to
 * it. They can also drop schemas no newer than a client's book version, so that only changes are
 * sent.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DefaultGradingSchemaSymbol;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaManager;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grading schema manager. The security flag given to the constructor turns the gradebook access
 * checks on or off for every call.
 */
public class GradingSchemaManagerImpl implements GradingSchemaManager
{
  /**
   * Returns the ids of schemas that any column of the course uses as primary or secondary schema.
   * UNION removes duplicate ids, and the course id is bound twice, once for each half. NULL
   * references are filtered out so only real keys come back.
   */
  private static final String SCHEMAS_IN_USE =
      "SELECT gradebook_translator_pk1 FROM gradebook_main WHERE crsmain_pk1 = ? AND gradebook_translator_pk1 IS NOT NULL"
      + " UNION SELECT secondary_translator_pk1 FROM gradebook_main WHERE crsmain_pk1 = ?"
      + " AND secondary_translator_pk1 IS NOT NULL";

  /**
   * Handed to every GradebookSecurityUtil check this class makes.
   */
  private final boolean _securityCheck;

  public GradingSchemaManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  @Override
  public void copyGradingSchema(Id srcSchemaId, String newTitle)
      throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradingSchema source = GradingSchemaDAO.get().loadById(srcSchemaId);
    // The symbols must be loaded before the loop below reads them, or the copy would get none.
    source.initSymbols();

    GradingSchema copy = new GradingSchema();
    copy.setCourseId(source.getCourseId());
    copy.setTitle(newTitle);
    copy.setDescription(source.getDescription());
    copy.setScaleType(source.getScaleType());
    copy.setTabular(source.isTabular());
    copy.setPercentage(source.isPercentage());
    copy.setNumeric(source.isNumeric());
    // A copy is always user defined, whatever the source was.
    copy.setUserDefined(true);
    List<GradingSchemaSymbol> symbols = new ArrayList<>();
    for (GradingSchemaSymbol symbol : source.getSymbols())
    {
      // Fresh symbol objects are built because replaceSymbols resets the id and schema id of each
      // symbol it is given. Passing the source's own objects would rewrite them.
      GradingSchemaSymbol s = new GradingSchemaSymbol();
      s.setSymbol(symbol.getSymbol());
      s.setLowerBound(symbol.getLowerBoundBigDecimal());
      s.setUpperBound(symbol.getUpperBoundBigDecimal());
      s.setAbsoluteTranslation(symbol.getAbsoluteTranslation());
      symbols.add(s);
    }
    copy.setSymbols(symbols);
    // Calls saveSchema directly because access was already checked above. The symbols are stored
    // only when the source schema is tabular.
    saveSchema(copy, true);
  }

  @Override
  public void createGradingSchema(GradingSchema s) throws BbSecurityException
  {
    // Defaults to storing the symbols as well.
    createGradingSchema(s, true);
  }

  @Override
  public void createGradingSchema(GradingSchema s, boolean processSymbols) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    saveSchema(s, processSymbols);
  }

  private void saveSchema(GradingSchema s, boolean processSymbols)
  {
    // The schema is persisted first so that a new schema has an id before its symbol rows point at
    // it.
    GradingSchemaDAO.get().persist(s);
    // When processSymbols is false or the schema is not tabular, existing symbol rows are left as
    // they are.
    if (processSymbols && s.isTabular())
    {
      GradingSchemeSymbolDAO.get().replaceSymbols(s.getId(), s.getSymbols());
    }
  }

  @Override
  public DefaultGradingSchema getDefaultGradingSchema()
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    return DefaultGradingSchemaDAO.get().loadDefault();
  }

  @Override
  public void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    DefaultGradingSchemaDAO.get().persistWithSymbols(schema);
  }

  @Override
  public List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols()
  {
    // This method has no security check. A missing default schema gives an empty list rather than
    // an exception.
    List<GradingSchemaSymbol> symbols = new ArrayList<>();
    try
    {
      for (DefaultGradingSchemaSymbol dgss : DefaultGradingSchemaDAO.get().loadDefault().getSymbols())
      {
        // Each default symbol is converted into a schema symbol, so callers get symbols ready for
        // a new schema.
        symbols.add(new GradingSchemaSymbol(dgss));
      }
    }
    catch (KeyNotFoundException e)
    {
      // no default schema configured: a new letter schema starts without symbols
    }
    return symbols;
  }

  @Override
  public GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    GradingSchema schema = GradingSchemaDAO.get().loadById(id);
    // Symbols are loaded eagerly so callers can read them without another call.
    schema.initSymbols();
    return schema;
  }

  @Override
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    // A book version of 0 turns the version filter off.
    return getGradingSchemaForCourse(courseId, 0);
  }

  /**
   * @param bookVersion only schemas changed after this book version are returned; 0 or less gives all
   */
  @Override
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId, long bookVersion)
      throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    // All in-use ids are fetched in one query before the loop, and the HashSet makes each
    // per-schema check a constant-time lookup.
    Set<Id> inUse = new HashSet<>(new JdbcQueryHelper(SCHEMAS_IN_USE).setId(1, courseId).setId(2, courseId)
        .getAllIds(GradingSchema.DATA_TYPE));
    List<GradingSchema> result = new ArrayList<>();
    for (GradingSchema schema : GradingSchemaDAO.get().loadByCourseId(courseId))
    {
      // Example: with bookVersion 12, a schema at version 12 is skipped and one at version 13 is
      // returned; with 0, every schema is returned.
      if (bookVersion > 0 && schema.getVersion() <= bookVersion)
      {
        continue;
      }
      schema.setInuse(inUse.contains(schema.getId()));
      result.add(schema);
    }
    return result;
  }

  @Override
  public GradingSchema getGradingSchemaIdForCourseAndType(Id courseId, BaseGradingSchema.Type type)
      throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    List<GradingSchema> schemas = GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, type.getTitle(), true);
    // Returns the first schema matching the type's title, or null when the course has none.
    return schemas.isEmpty() ? null : schemas.get(0);
  }

  @Override
  public List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    List<String> names = new ArrayList<>();
    for (GradingSchema schema : GradingSchemaDAO.get().loadByCourseId(courseId))
    {
      String title = schema.getTitle();
      // Case-insensitive prefix match. For example, "let" matches "Letter" and "LETTER Grade". A
      // null name returns every title, including null ones; otherwise schemas with null titles are
      // skipped.
      if (name == null || (title != null && title.toLowerCase().startsWith(name.toLowerCase())))
      {
        names.add(title);
      }
    }
    return names;
  }

  @Override
  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber)
      throws PersistenceRuntimeException, BbSecurityException
  {
    // The permission check and the version filter both come from getGradingSchemaForCourse.
    List<GradingSchema> schemas = getGradingSchemaForCourse(courseId, bookVersionNumber);
    for (GradingSchema schema : schemas)
    {
      schema.initSymbols();
    }
    return schemas;
  }

  @Override
  public void removeGradingSchema(Id id) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    GradingSchemaDAO.get().deleteById(id);
  }

  @Override
  public boolean validateGradingSchemaBelongsToCourse(Id schemaId, Id courseId)
      throws BbSecurityException, PersistenceRuntimeException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    try
    {
      // Returns false when courseId is null, when the schema belongs to another course, or when no
      // schema has that id, since the KeyNotFoundException is caught below.
      return courseId != null && courseId.equals(GradingSchemaDAO.get().loadById(schemaId).getCourseId());
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }
}
