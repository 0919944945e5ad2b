/*
 * Holds one table column's schema description: its name, declared and implementation data types,
 * nullability, default value, identity flag, optional sequence and optional check-value
 * constraint. Instances come either from parse, which reads an XML column element belonging to a
 * TableDefinition, or from the public constructors. Both routes set the database types the column
 * is available on, and the shorter constructor defaults that to every type from DbTypeFactory.
 * Most fields are fixed at construction, while the default constraint name, sequence and check
 * constraint can be set afterwards.
 */
package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.util.List;

import org.w3c.dom.Element;

public class ColumnDefinition extends AbstractTableObjectDefinition
{
    protected static final String XML_COLUMN = "column";
    private static final String XML_DATA_TYPE = "data-type";
    private static final String XML_DEFAULT = "default";
    private static final String XML_FALSE = "false";
    private static final String XML_IDENTITY = "identity";
    private static final String XML_NAME = "name";
    private static final String XML_NULLABLE = "nullable";
    private static final String XML_TRUE = "true";

    private final String _columnName;
    private final String _dataType;
    private final String _implDataType;
    private boolean _isNullable = true;
    private final String _defaultValue;
    /**
     * Null until setDefaultConstraintName is called; neither constructor nor parse assigns it.
     */
    private String _defaultConstraintName;
    private boolean _isIdentity = false;
    private SequenceDefinition _sequence;
    /**
     * Stays null unless a check-value constraint is set, as parse does when the element contains a
     * value-constraint.
     */
    private CheckValueConstraint _checkValueConstraint = null;

    @Override
    public String getElementName()
    {
        return XML_COLUMN;
    }

    protected static ColumnDefinition parse(Element element, TableDefinition tableDef)
    {
        String colName = element.getAttribute(XML_NAME);
        validateIdentifier(colName);
        String dataType = element.getAttribute(XML_DATA_TYPE);
        String defaultValue = null;
        if(element.hasAttribute(XML_DEFAULT))
        {
            defaultValue = element.getAttribute(XML_DEFAULT);
            // An empty default attribute or the word null, in any case, is treated the same as
            // having no default attribute at all.
            if(StringUtil.isEmpty(defaultValue) || defaultValue.equalsIgnoreCase("null"))
            {
                defaultValue = null;
            }
        }

        // The column is nullable unless the attribute reads false, ignoring case, so a missing or
        // unrecognised value gives a nullable column; identity, in contrast, needs an explicit
        // true.
        boolean isNullable = !XML_FALSE.equalsIgnoreCase(element.getAttribute(XML_NULLABLE));
        boolean isIdentity = XML_TRUE.equalsIgnoreCase(element.getAttribute(XML_IDENTITY));
        // The sequence is read from the same column element, with the identity flag passed on.
        SequenceDefinition seqDef = SequenceDefinition.parse(element, tableDef, isIdentity);

        // Parsed columns get a null implementation data type, and the constructor first sets
        // availability to every database type.
        ColumnDefinition colDefinition = new ColumnDefinition(tableDef.getTableName(), colName, dataType, null,
                                                              isNullable, defaultValue, isIdentity, seqDef);
        colDefinition.setComment(element);
        // The availability from the element's availability attribute is applied after
        // construction, over the all-types default the constructor set.
        colDefinition.setAvailability(parseTypes(element));
        // getElementsByTagName searches all descendants, not only direct children, and only the
        // first match is used; item(0) yields null when there is none, so the column keeps no
        // check constraint.
        Element valueConstElement = (Element)element.getElementsByTagName("value-constraint").item(0);
        if(valueConstElement != null)
        {
            // The constraint is tied to this column through a ColumnReference built from the
            // column name.
            CheckValueConstraint cvConst = CheckValueConstraint.parse(valueConstElement, tableDef,
                                                                      new ColumnReference(colName));
            colDefinition.setCheckValueConstraint(cvConst);
        }

        return colDefinition;
    }

    public ColumnDefinition(String tableName, String columnName, String dataType, String implDataType,
                            boolean isNullable, String defaultValue, boolean isIdentity, SequenceDefinition sequence)
    {
       this(tableName, columnName, dataType, implDataType, isNullable, defaultValue, isIdentity, sequence, DbTypeFactory.values());
    }

    public ColumnDefinition(String tableName, String columnName, String dataType, String implDataType,
                            boolean isNullable, String defaultValue, boolean isIdentity, SequenceDefinition sequence,
                            List<DbType> availableTypes)
    {
        setTableName(tableName);
        _columnName = columnName;
        _dataType = dataType;
        _implDataType = implDataType;
        _isNullable = isNullable;
        _defaultValue = defaultValue;
        _isIdentity = isIdentity; 
        _sequence = sequence;
        setAvailability(availableTypes);
    }

    /**
     * Decides by naming convention alone whether a column should be an identity column: session_id
     * in the sessions table, or a non-null pk1 in any table whose name does not start with tmp_.
     * For example, a non-null pk1 in users gives true, but in tmp_users gives false. Column and
     * table names are compared ignoring case, but the tmp_ prefix test is case-sensitive.
     */
    public static boolean isIdentity(String columnName, String tableName, boolean isNullable)
    {
        boolean isSessionId = columnName.equalsIgnoreCase("session_id") && tableName.equalsIgnoreCase("sessions");
        boolean isPk1 = columnName.equalsIgnoreCase("pk1") && !isNullable && !tableName.startsWith("tmp_");

        return isPk1 || isSessionId;
    }

    public String getColumnName()
    {
        return _columnName;
    }

    public String getDataType()
    {
        return _dataType;
    }

    public String getImplDataType()
    {
        return _implDataType;
    }

    public boolean isNullable()
    {
        return _isNullable;
    }

    /**
     * Only one outer pair of parentheses is removed and the stored value is left as it is: (0)
     * becomes 0, ((0)) becomes (0), and () becomes an empty string.
     */
    public String getDefaultValue()
    {
        if(_defaultValue == null)
            return null;

        // value could have been generated with () around it which needs to be stripped
        if(_defaultValue.startsWith("(") && _defaultValue.endsWith(")"))
        {
            return _defaultValue.substring(1, _defaultValue.length() - 1);
        }

        return _defaultValue;
    }
    
    public String getDefaultConstraintName()
    {
        return _defaultConstraintName;
    }

    public void setDefaultConstraintName(String defaultConstraintName)
    {
        _defaultConstraintName = defaultConstraintName;
    }

    public boolean isIdentity()
    {
        return _isIdentity;
    }

    /**
     * Returns a new UUID-based name on every call and does not store it; to keep it, pass it to
     * setDefaultConstraintName.
     */
    public String generateDefaultConstraintName()
    {
        return "def_" + UuidFactory.createUuid();
    }

    public CheckValueConstraint getCheckValueConstraint()
    {
        return _checkValueConstraint;
    }

    public void setCheckValueConstraint(CheckValueConstraint valueConstraint)
    {
        _checkValueConstraint = valueConstraint;
    }

    public void setSequence(SequenceDefinition sequence)
    {
        _sequence = sequence;
    }

    public SequenceDefinition getSequence()
    {
        return _sequence;
    }

    /**
     * Only the column and table names are printed; type, nullability and default are left out.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ColumnDefinition [");
        sb.append("columnName=").append(_columnName);
        sb.append(", tableName=").append(getTableName());
        sb.append("]");
        return sb.toString();
    }
}
