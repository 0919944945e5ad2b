/*
 * Loads ContentFile records from the files table, mostly joined through course_contents_files so
 * each file carries the id of the content item that links it. Public methods funnel through
 * overloads that default to a null connection and a light load, build a query object, and pass it
 * to the base loader's loadObject or loadList. Each private query class writes its own SQL, binds
 * its parameters, and unmarshalls rows with a shared per-query unmarshaller for the "f" alias
 * while reading the linked content id from the "ccpk1" column. Heavy loads then run every result
 * through fillInTheRest, which attaches registry data and, for linked HTML files, child files.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.ChildFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.registry.Registry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.FileRegistryEntryDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ContentFileDbLoaderImpl extends NewBaseDbLoader<ContentFile> implements ContentFileDbLoader
{

  @Override
  public ContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // The shorter overloads in this class all follow this pattern: pass a null connection and
    // default to a light load.
    return loadById(id, (Connection) null);
  }

  @Override
  public ContentFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }

  @Override
  public ContentFile loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException
  {
    // Only the files map is queried here with no join, so unlike the other loads the returned file
    // has no content id set.
    SimpleSelectQuery query = new SimpleSelectQuery(ContentFileDbMap.MAP);
    query.addWhere("id", id);

    ContentFile contentFile = super.loadObject(query, con);

    // A heavy load adds registry data and possibly child files; each costs extra queries.
    if (bHeavy)
    {
      return fillInTheRest(contentFile, con);
    }
    else
    {
      return contentFile;
    }
  }

  @Override
  public BbList<ContentFile> loadByContentFolderId(Id folderId) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentFolderId(folderId, (Connection) null);
  }

  @Override
  public BbList<ContentFile> loadByContentFolderId(Id folderId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByContentFolderId(folderId, con, false);
  }

  @Override
  public BbList<ContentFile> loadByContentFolderId(Id folderId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    // Matches files of the content items whose parent is the given folder, not files of the folder
    // item itself.
    LoadByContentFolderIdQuery query = new LoadByContentFolderIdQuery(folderId);

    BbList<ContentFile> list = super.loadList(query, con);

    if (bHeavy)
    {
      return fillInTheRest(list, con);
    }
    else
    {
      return list;
    }
  }

  @Override
  public BbList<ContentFile> loadByContentId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(id, (Connection) null);
  }

  /**
   * Loads the files associated with an array of content IDs.
   * 
   * @param ids
   *          An array of content IDs to pass in.
   * @return A List containing the files associated with the array of IDs passed in.
   * @throws PersistenceException
   */
  @Override
  public List<ContentFile> loadByContentIds(Id[] ids) throws PersistenceException
  {
    // Each row arrives as a list whose first element is the file built from the files map and
    // whose second is built from the course_contents_files map; only the second carries the
    // content id, so it is copied onto the first.
    SimpleJoinQuery query = new SimpleJoinQuery(ContentFileDbMap.MAP, "f")
    {
      @Override
      public Object transformRow(List<Object> results)
      {
        ContentFile cf = (ContentFile) results.get(0);
        cf.setContentId(((ContentFile) results.get(1)).getContentId());

        return cf;
      }
    };

    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentFileDbMap.COURSE_CONTENTS_FILES_MAP, "ccf", "id", "id", true);
    // Restricts joined rows to the given content ids, so a file linked to two of those items comes
    // back twice, once per item.
    join.getCriteria().add(join.getCriteria().in("ContentId", (Object[]) ids));
    return super.loadList(query, null);
  }

  @Override
  public BbList<ContentFile> loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(id, con, false, false);
  }

  @Override
  public BbList<ContentFile> loadByContentId(Id id, Connection con, boolean bHeavy, boolean bDeep)
      throws KeyNotFoundException, PersistenceException
  {
    // With bDeep the query also returns files of every descendant content item, not just the item
    // itself.
    LoadByContentIdQuery query = new LoadByContentIdQuery(id, bDeep);

    BbList<ContentFile> list = super.loadList(query, con);

    if (bHeavy)
    {
      return fillInTheRest(list, con);
    }
    else
    {
      return list;
    }
  }


  @Override
  public BbList<ContentFile> loadByCourseIdAndContentHandler(Id courseId, ContentHandlerInfo info)
      throws KeyNotFoundException, PersistenceException
  {
    LoadByCourseIdAndContentHandlerQuery query = new LoadByCourseIdAndContentHandlerQuery(courseId, info);
    // No heavy option here; results carry only what the query row supplies plus the content id.
    return super.loadList(query, null);
  }

  @Override
  public List<Id> getContentIdListByCourseIdAndFileId(Id courseId, Id fileId) throws PersistenceException
  {
    LoadByCourseIdAndFileIdQuery query = new LoadByCourseIdAndFileIdQuery(courseId, fileId);
    
    List<Id> contentIdList = new ArrayList<>();
    for (ContentFile cf : super.loadList(query, null))
    {
      // The content id read from the row is rebuilt as an Id typed as Content from its external
      // string; one entry is added per matching row.
      contentIdList.add(Id.generateId(Content.DATA_TYPE, cf.getContentId().getExternalString()));
    }
    return contentIdList;
  }

  @Override
  public List<Id> getContentIdListByCourseIdAndFileId(Id courseId, Id fileId, ContentHandlerInfo handler) throws PersistenceException
  {
    // Same query as the two-argument overload but with the caller's handler in place of the
    // default ContentFile handler.
    LoadByCourseIdAndFileIdQuery query = new LoadByCourseIdAndFileIdQuery(courseId, fileId, handler);

    return super.loadList(query, null).stream()
        .map(cf -> {
          try {
            return Id.generateId(Content.DATA_TYPE, cf.getContentId().getExternalString());
          } catch (PersistenceException e) {
            // A lambda cannot throw the checked PersistenceException, so it is wrapped and
            // surfaces to callers as an unchecked RuntimeException, unlike the loop in the
            // overload above.
            throw new RuntimeException(e);
          }
        })
        .collect(Collectors.toList());
  }
  
  private ContentFile fillInTheRest(ContentFile contentFile, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // The registry loader is looked up by name and cast; the lookup must return a
    // FileRegistryEntryDbLoader or the cast fails.
    FileRegistryEntryDbLoader loader = (FileRegistryEntryDbLoader) getLoader("FileRegistryEntryDbLoader");
    Registry registry = loader.loadRegistryByFileId(contentFile.getId(), con);
    contentFile.setRegistry(registry);

    // load child file
    String strName = contentFile.getName().toUpperCase();
    // Child files are loaded only for LINK files whose name ends in .htm or .html in any case, for
    // example "Index.Html" becomes "INDEX.HTML" and matches, while "page.htm.bak" does not.
    if (contentFile.getAction() == ContentFile.Action.LINK && (strName.endsWith(".HTM") || strName.endsWith(".HTML")))
    {
      ChildFileDbLoaderImpl childFileLoader = ChildFileDbLoaderImpl.getInstance();
      BbList<ChildFile> cfList = childFileLoader.loadByParentId(contentFile.getId(), con);
      contentFile.setChildFiles(cfList);
    }

    return contentFile;
  }

  private BbList<ContentFile> fillInTheRest(BbList<ContentFile> list, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Fills each element in place and returns the same list, so callers keep references to the
    // same objects.
    Iterator<ContentFile> i = list.iterator();
    while (i.hasNext())
    {
      fillInTheRest(i.next(), con);
    }

    return list;
  }


  /**
   * Selects files linked to one content item, optionally also those linked to its descendants.
   */
  private static class LoadByContentIdQuery extends SelectQuery
  {
    public LoadByContentIdQuery(Id id, boolean deep)
    {
      _id = id;
      _deep = deep;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      // The unmarshaller is built lazily on the first row because it needs the ResultSet to
      // initialise; later rows reuse it.
      if (null == _um)
      {
        _um = new DbBbObjectMapUnmarshaller(ContentFileDbMap.MAP, "f");
        _um.init(this.getContainer(), rst);
      }

      ContentFile contentFile = (ContentFile) _um.unmarshall();
      // "ccpk1" is the alias given to course_contents_pk1 in the SQL below and must stay in step
      // with it.
      contentFile.setContentId(Bb5Util.unmarshallId(rst, "ccpk1", Content.DATA_TYPE, this.getContainer()));
      this.addResult(contentFile);
    }


    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // Fails with KeyNotFoundException before any SQL is built if the id is unset.
      _id.assertIsSet();

      String selectColumnList = ContentFileDbMap.MAP.getSelectColumnListSql("f");
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ccf.course_contents_pk1 ccpk1, ").append(selectColumnList);

      sql.append(" FROM   files f, course_contents_files ccf ");
      sql.append(" WHERE  ccf.course_contents_pk1 = ? ");
      sql.append("  AND  ccf.files_pk1 = f.pk1 ");

      // Deep mode appends a second SELECT over x_course_contents, matching content items whose
      // ancestor is the given id; UNION ALL keeps duplicate rows rather than removing them.
      if (_deep)
      {
        sql.append(" UNION ALL ");
        sql.append("SELECT ccf.course_contents_pk1 ccpk1, ").append(selectColumnList);
        sql.append(" FROM  files f, course_contents_files ccf, x_course_contents xcc ");
        sql.append("WHERE  xcc.ancestor_pk1 = ? ");
        sql.append("  AND  xcc.descendant_pk1 = ccf.course_contents_pk1 ");
        sql.append("  AND  ccf.files_pk1 = f.pk1 ");
      }

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The same id fills the first placeholder and, in deep mode, the second one in the appended
      // SELECT.
      Bb5Util.setId(stmt, 1, _id);
      if (_deep)
      {
        Bb5Util.setId(stmt, 2, _id);
      }

      return stmt;
    }

    private final Id _id;
    private final boolean _deep;
    private DbUnmarshaller _um;
  }

  /**
   * Selects files attached to content items whose parent_pk1 equals the given id.
   */
  private static class LoadByContentFolderIdQuery extends SelectQuery
  {
    public LoadByContentFolderIdQuery(Id id)
    {
      _id = id;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      if (null == _um)
      {
        _um = new DbBbObjectMapUnmarshaller(ContentFileDbMap.MAP, "f");
        _um.init(this.getContainer(), rst);

      }

      ContentFile contentFile = (ContentFile) _um.unmarshall();
      contentFile.setContentId(Bb5Util.unmarshallId(rst, "ccpk1", Content.DATA_TYPE, this.getContainer()));
      this.addResult(contentFile);
    }


    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      _id.assertIsSet();

      String selectList = ContentFileDbMap.MAP.getSelectColumnListSql("f");
      String comma;
      // The comma is added only when the files column list is non-empty, so the SQL stays valid if
      // the list is empty and only ccpk1 is selected.
      if (null != selectList && !"".equals(selectList))
      {
        comma = ",";
      }
      else
      {
        comma = "";
      }

      StringBuilder sql = new StringBuilder();
      // Column order here is files columns then ccpk1, the reverse of LoadByContentIdQuery; the
      // unmarshaller and the ccpk1 read both go by alias.
      sql.append("SELECT ").append(selectList).append(comma).append(" ccf.course_contents_pk1 ccpk1 ");
      sql.append("FROM  files f, course_contents_files ccf, course_contents cc ");
      sql.append("WHERE cc.parent_pk1 = ? ");
      sql.append("  and ccf.course_contents_pk1 = cc.pk1");
      sql.append("  and f.pk1 = ccf.files_pk1 ");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);

      return stmt;
    }

    private final Id _id;
    private DbUnmarshaller _um;
  }

  /**
   * Selects files attached to any content item in a course that uses a given content handler.
   */
  private static class LoadByCourseIdAndContentHandlerQuery extends SelectQuery
  {
    public LoadByCourseIdAndContentHandlerQuery(Id courseId, ContentHandlerInfo contentHandler)
    {
      _courseId = courseId;
      _contentHandler = contentHandler;
    }

    @Override
    protected void processRow(ResultSet rs) throws SQLException, PersistenceException
    {
      if (null == _um)
      {
        _um = new DbBbObjectMapUnmarshaller(ContentFileDbMap.MAP, "f");
        _um.init(this.getContainer(), rs);
      }

      ContentFile contentFile = (ContentFile) _um.unmarshall();
      contentFile.setContentId(Bb5Util.unmarshallId(rs, "ccpk1", Content.DATA_TYPE, this.getContainer()));
      this.addResult(contentFile);
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      String selectList = ContentFileDbMap.MAP.getSelectColumnListSql("f");
      // Appends the separating comma only when there are files columns to separate from ccpk1.
      if (StringUtil.notEmpty(selectList))
      {
        selectList = selectList + ",";
      }

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ").append(selectList).append(" ccf.course_contents_pk1 ccpk1 ");
      sql.append("FROM  files f, course_contents_files ccf, course_contents cc ");
      sql.append("WHERE cc.crsmain_pk1 = ? ");
      sql.append("  and cc.cnthndlr_handle = ? ");
      sql.append("  and ccf.course_contents_pk1 = cc.pk1 ");
      sql.append("  and f.pk1 = ccf.files_pk1 ");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      // The handler is matched by its handle string against cc.cnthndlr_handle.
      stmt.setString(2, _contentHandler.getHandle());

      return stmt;
    }

    private final Id _courseId;
    private final ContentHandlerInfo _contentHandler;
    private DbUnmarshaller _um;
  }

  /**
   * Selects files with a given file id linked to content items in a course that use a given
   * handler, limited to storage_type 'CS'.
   */
  private static class LoadByCourseIdAndFileIdQuery extends SelectQuery
  {
    public LoadByCourseIdAndFileIdQuery(Id courseId, Id fileId)
    {
      _courseId = courseId;
      _fileId = fileId;
      // The two-argument constructor fixes the handler to the ContentFile handler.
      _handler = ContentHandlerInfo.ContentFile;
    }

    public LoadByCourseIdAndFileIdQuery(Id courseId, Id fileId, ContentHandlerInfo handler)
    {
      _courseId = courseId;
      _fileId = fileId;
      _handler = handler;
    }

    @Override
    protected void processRow(ResultSet rs) throws SQLException, PersistenceException
    {
      if (null == _um)
      {
        _um = new DbBbObjectMapUnmarshaller(ContentFileDbMap.MAP, "f");
        _um.init(this.getContainer(), rs);
      }

      ContentFile contentFile = (ContentFile) _um.unmarshall();
      contentFile.setContentId(Bb5Util.unmarshallId(rs, "ccpk1", Content.DATA_TYPE, this.getContainer()));
      this.addResult(contentFile);
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      String selectList = ContentFileDbMap.MAP.getSelectColumnListSql("f");
      if (StringUtil.notEmpty(selectList))
      {
        selectList = selectList + ",";
      }

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ").append(selectList).append(" ccf.course_contents_pk1 ccpk1 ");
      sql.append("FROM  files f, course_contents_files ccf, course_contents cc ");
      sql.append("WHERE cc.crsmain_pk1 = ? ");
      sql.append("  and ccf.files_pk1 = ? ");
      sql.append("  and cc.cnthndlr_handle = ? ");
      // Only rows whose storage_type is 'CS' match, so files with the right id but another storage
      // type are left out.
      sql.append("  and f.storage_type = 'CS' ");
      sql.append("  and ccf.course_contents_pk1 = cc.pk1 ");
      sql.append("  and f.pk1 = ccf.files_pk1 ");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      Bb5Util.setId(stmt, 2, _fileId);
      stmt.setString(3, _handler.getHandle());

      return stmt;
    }

    private final Id _courseId;
    private final Id _fileId;
    private ContentHandlerInfo _handler;
    private DbUnmarshaller _um;
  }
  @Override
  public List<Id> loadByCourseIdAndFileName(Id courseId, String fileName) throws KeyNotFoundException, PersistenceException
  {
      // A null or empty fileName throws IllegalArgumentException before any query runs; courseId
      // is not checked here.
      if (StringUtil.notEmpty(fileName)) {
          LoadByCourseIdAndFileNameQuery query = new LoadByCourseIdAndFileNameQuery(courseId, fileName);
          
          List<Id> contentIdList = new ArrayList<>();
          for (ContentFile cf : super.loadList(query, null)) {
              // As with the file-id lookup, each row's content id is rebuilt as a Content-typed
              // Id, one entry per matching row.
              contentIdList.add(Id.generateId(Content.DATA_TYPE, cf.getContentId().getExternalString()));
          }
          return contentIdList;

      }
      throw new IllegalArgumentException("Failed to load content files due to empty fileName passed in.");
  }
  /**
   * Selects files with an exact file name in a course, limited to content items with the
   * resource/x-bb-file handler and storage_type 'CS'.
   */
  private static class LoadByCourseIdAndFileNameQuery extends SelectQuery
  {
    public LoadByCourseIdAndFileNameQuery(Id courseId, String fileName)
    {
      _courseId = courseId;
      _fileName = fileName;
    }

    @Override
    protected void processRow(ResultSet rs) throws SQLException, PersistenceException
    {
      if (null == _um)
      {
        _um = new DbBbObjectMapUnmarshaller(ContentFileDbMap.MAP, "f");
        _um.init(this.getContainer(), rs);
      }

      ContentFile contentFile = (ContentFile) _um.unmarshall();
      contentFile.setContentId(Bb5Util.unmarshallId(rs, "ccpk1", Content.DATA_TYPE, this.getContainer()));
      this.addResult(contentFile);
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      String selectList = ContentFileDbMap.MAP.getSelectColumnListSql("f");
      if (StringUtil.notEmpty(selectList))
      {
        selectList = selectList + ",";
      }

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ").append(selectList).append(" ccf.course_contents_pk1 ccpk1 ");
      sql.append("FROM  files f, course_contents_files ccf, course_contents cc ");
      sql.append("WHERE cc.crsmain_pk1 = ? ");
      sql.append("  and f.file_name = ? ");
      // Unlike the other queries, the handler is fixed in the SQL text rather than bound as a
      // parameter, so only two placeholders are set below.
      sql.append("  and cc.cnthndlr_handle = 'resource/x-bb-file' ");
      sql.append("  and ccf.course_contents_pk1 = cc.pk1 ");
      sql.append("  and f.pk1 = ccf.files_pk1 ");
      sql.append("  and f.storage_type = 'CS' ");


      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      // The file name is bound as a parameter and matched exactly by f.file_name = ?, with no
      // wildcard.
      stmt.setString(2, _fileName);

      return stmt;
    }

    private final Id _courseId;
    private final String _fileName;
    private DbUnmarshaller _um;
  }
}
