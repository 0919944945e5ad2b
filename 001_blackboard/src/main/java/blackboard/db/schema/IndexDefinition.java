package blackboard.db.schema;

import blackboard.util.StringUtil;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

public class IndexDefinition extends AbstractTableObjectDefinition
{
    protected static final String XML_INDEX = "index";

    private static final String XML_ALLOW_NULLS = "allow-nulls";
    private static final String XML_CASE_INSENSITIVE = "case-insensitive";
    private static final String XML_COLUMN_NAME = "name";
    private static final String XML_INCLUDE_NAME = "name";
    private static final String XML_NAME = "name";
    private static final String XML_REVERSE = "reverse";
    private static final String XML_TRUE = "true";
    private static final String XML_UNIQUE = "unique";

    private String _indexName;
    private List<ColumnReference> _columnRefs;
    private List<IncludeColumnReference> _includeColumnRefs; //Columns the index should include but not order the data on
    private boolean _isUnique = false;
    private boolean _isNameGenerated;
    private boolean _caseInsensitive = false;
    private boolean _ignoreCase = false;
    private boolean _reverse = false; //Index data in order opposite of the default
    private boolean _allowNulls = false;
    private boolean _ignoreAllowNulls = false;
    private boolean _isValid = true;

    @Override
    public String getElementName()
    {
        return XML_INDEX;
    }

    protected static IndexDefinition parse(Element element, TableDefinition tableDef)
    {
        String indexName = element.getAttribute(XML_NAME);
        validateIdentifier(indexName);
        // An empty name is flagged as generated here, before any rename for a defaults table.
        boolean isNameGenerated = StringUtil.isEmpty(indexName);
        boolean isUnique = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_UNIQUE));
        boolean caseInsensitive = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_CASE_INSENSITIVE));
        boolean reverse = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_REVERSE));
        boolean allowNulls = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_ALLOW_NULLS));
        List<ColumnReference> columnRefs = ColumnReference.parse(element, "columnref", XML_COLUMN_NAME);
        // Include columns use the same name attribute as columnrefs but are read from "include"
        // elements.
        List<IncludeColumnReference> includes = IncludeColumnReference.convert(ColumnReference.parse(element, "include", XML_INCLUDE_NAME));
        if(tableDef.isDefaultsTable())
        {
            // Defaults tables rename the index, and the new name must be checked again.
            indexName = tableDef.getDefaultsTableName(indexName);
            validateIdentifier(indexName);
        }
        // Availability is not passed here, so the constructor leaves the default until
        // setAvailability below.
        IndexDefinition indexDef = new IndexDefinition(indexName, tableDef.getTableName(), columnRefs, includes, 
                                            isUnique, isNameGenerated, caseInsensitive, reverse, allowNulls);

        //parseTypes needs to run after an IndexDefinition is created but before
        //it is added to a TableDefinition to ensure the TableDefinition gets populated with compatible indexes per database
        indexDef.setAvailability(parseTypes(element));
        indexDef.setComment(element);
        return indexDef;
    }

    /**
     * Constructs a new IndexDefinition, without the possibility of case-insensitive indexing
     * @param indexName index name
     * @param columnRefs column list to be indexed
     * @param includeColumnRefs columns to be included in the index without ordering on them
     * @param isUnique unique index
     * @param isNameGenerated generated index name
     */
    public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, List<IncludeColumnReference> includeColumnRefs,
                           boolean isUnique, boolean isNameGenerated)
    {
        this(indexName, tableName, columnRefs, includeColumnRefs, isUnique, isNameGenerated, false, false);
    }

    /**
     * Constructs a new IndexDefinition, with the possibility of case-insensitive indexing
     * @param indexName index name
     * @param columnRefs column list to be indexed
     * @param includeColumnRefs columns to be included in the index without ordering on them
     * @param isUnique unique index
     * @param isNameGenerated generated index name
     * @param caseInsensitive case-insensitive index
     * @param reverse index data in reverse order
     */
    public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, List<IncludeColumnReference> includeColumnRefs, 
                           boolean isUnique, boolean isNameGenerated, boolean caseInsensitive, boolean reverse)
    {
        this(indexName, tableName, columnRefs, includeColumnRefs, isUnique, isNameGenerated, caseInsensitive, reverse, false);
    }

    /**
     * Constructs a new IndexDefinition, whether indexing allows nulls can be specified
     * @param indexName index name
     * @param tableName
     * @param columnRefs column list to be indexed
     * @param includeColumnRefs columns to be included in the index without ordering on them
     * @param isUnique unique index
     * @param isNameGenerated generated index name
     * @param caseInsensitive case-insensitive index
     * @param reverse index data in reverse order
     * @param allowNulls whether the index should allow nulls
     */
    public IndexDefinition(String indexName, String tableName, List<ColumnReference> columnRefs, List<IncludeColumnReference> includeColumnRefs, boolean isUnique,
                           boolean isNameGenerated, boolean caseInsensitive, boolean reverse, boolean allowNulls)
    {
        super();

        _indexName = indexName;
        setTableName(tableName);

        // A null column list becomes an empty, mutable list; a given list is kept as it is, not
        // copied.
        if(columnRefs != null)
        {
            _columnRefs = columnRefs;
        }
        else
        {
            _columnRefs = new ArrayList<>();
        }

        if(includeColumnRefs != null)
        {
            _includeColumnRefs = includeColumnRefs;
        }
        else
        {
            _includeColumnRefs = new ArrayList<>();
        }

        _isUnique = isUnique;
        _isNameGenerated = isNameGenerated;
        _caseInsensitive = caseInsensitive;
        _reverse = reverse;
        _allowNulls = allowNulls;
    }

    /**
     * We're hashing on table name only. Index name can, and probably will, be different
     * @return hashCode value as an int
     */
    @Override
    public int hashCode()
    {
        // Uses only the lower-cased table name, which keeps it consistent with equals, since equal
        // indexes always share a table name ignoring case.
        return getTableName().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {

        if(obj instanceof IndexDefinition)
        {
            IndexDefinition index = (IndexDefinition)obj;
            //Criteria for equality is different from "Is this the same index under a different name?"
            //We can only determine equivalency here if the names match.
            if(!getTableName().equalsIgnoreCase(index.getTableName()) || (!getIndexName().equalsIgnoreCase(index.getIndexName())))
            {
                return false;
            }

            if(isReverse() != index.isReverse()
               ||isUnique() != index.isUnique()
               ||isValid() != index.isValid()
               //allowNulls differences can be ignored
               ||(!isIgnoreAllowNulls() && allowNulls() != index.allowNulls())
               //caseInsensitive differences can be ignored just like allowNulls
               ||(!isIgnoreCase() && isCaseInsensitive() != index.isCaseInsensitive()))
            {
                return false;
            }

            if(getColumnReferences().size() != index.getColumnReferences().size())
            {
                return false;
            }

            if(getIncludeColumnReferences().size() != index.getIncludeColumnReferences().size())
            {
                return false;
            }

            // Column order matters: (a,b) does not equal (b,a). Names are compared ignoring case.
            for(int i = 0; i < getColumnReferences().size(); i++)
            {
                if(!getColumnReferences().get(i).getName().equalsIgnoreCase(index.getColumnReferences().get(i).getName()))
                {
                    return false;
                }
            }

            // Include columns are compared in order too, even though they do not order the data.
            for(int i = 0; i < getIncludeColumnReferences().size(); i++)
            {
                if(!getIncludeColumnReferences().get(i).getName().equalsIgnoreCase(index.getIncludeColumnReferences().get(i).getName()))
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    public String getIndexName()
    {
        return _indexName;
    }

    public List<ColumnReference> getColumnReferences()
    {
        return _columnRefs;
    }

    /**
     * @return a list of column references that are included in the index without ordering the data on them
     */
    public List<IncludeColumnReference> getIncludeColumnReferences()
    {
        return _includeColumnRefs;
    }

    public boolean isUnique()
    {
        return _isUnique;
    }

    public boolean isNameGenerated()
    {
        return _isNameGenerated;
    }

    /**
     * Returns whether the index is case insensitive
     * @return
     */
    public boolean isCaseInsensitive()
    {
        return _caseInsensitive;
    }

    /**
     * Similar to allowNulls, this extra ignore flag property allows case insensitivity
     * to be ignored in equals decisions.
     *
     */
    public boolean isIgnoreCase()
    {
        return _ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase)
    {
        this._ignoreCase = ignoreCase;
    }

    public boolean isReverse()
    {
        return _reverse;
    }

    public boolean allowNulls()
    {
        return _allowNulls;
    }

    /**
     * Whether allowNulls is ignored in equals decisions
     *
     * @return
     */
    public boolean isIgnoreAllowNulls()
    {
        return _ignoreAllowNulls;
    }

    /**
     * Set the ignoreAllowNulls
     * @param ignoreAllowNulls
     */
    public void setIgnoreAllowNulls(boolean ignoreAllowNulls)
    {
        _ignoreAllowNulls = ignoreAllowNulls;
    }

    public boolean isValid()
    {
        return _isValid;
    }

    public void setValid(boolean isValid)
    {
        this._isValid = isValid;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("tableName", getTableName())
                .add("indexName", _indexName)
                .add("reverse", _reverse)
                .add("unique", _isUnique)
                .add("caseInsensitive", _caseInsensitive)
                .add("allowNulls (ignored: " + _ignoreAllowNulls + ")", _allowNulls)
                .add("columnRefs", _columnRefs)
                .toString();
    }
}
