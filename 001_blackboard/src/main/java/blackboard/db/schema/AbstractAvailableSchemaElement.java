package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Abstract base class for schema elements that support availability.
 */
public abstract class AbstractAvailableSchemaElement extends AbstractSchemaElement
{
    private static final String XML_AVAILABILITY = "availability";

    /**
     * Defaults to every known type, so an element with no availability attribute exists on all
     * databases.
     */
    private List<? extends DbType> _dbTypes = DbTypeFactory.values();

    public final boolean isAvailable(DbType type)
    {
        for(DbType dbType : _dbTypes)
        {
            // Compared by identity, so DbType instances must be the shared ones handed out by
            // DbTypeFactory.
            if(dbType == type)
                return true;
        }

        return false;
    }

    /**
     * Set a new list of types this object is available to.
     * This MUST clobber the previous list. If a default should be used, use DbTypeFactory.values()
     * @param types
     */
    public final void setAvailability(List<DbType> types)
    {
        // Copies into an immutable list, so later changes to the caller's list have no effect
        // here.
        _dbTypes = ImmutableList.copyOf(types);
    }

    /**
     * Parse the {@link AbstractAvailableSchemaElement#XML_AVAILABILITY} tag for availability.
     * A missing tag implies DbTypeFactory.values()
     * @param element
     * @return a List<DbType> indicating availability.
     */
    final static List<DbType> parseTypes(Element element)
    {
        if(element.hasAttribute(XML_AVAILABILITY))
        {
            final String availability = element.getAttribute(XML_AVAILABILITY);
            return fromString(availability);
        }
        else
        {
            return DbTypeFactory.values();
        }
    }

    /* package */
    static List<DbType> fromString(String str)
    {
        List<DbType> types = Lists.newArrayList();
        // An empty string yields an empty list, meaning available to no database, unlike a missing
        // attribute, which means all.
        if(!str.isEmpty())
        {
            // Names are split on commas and trimmed, so "oracle, sqlserver" gives two lookups; an
            // empty segment is passed on as-is.
            Iterable<String> dbNames = Splitter.on(",").trimResults().split(str);
            for(String dbName : dbNames)
            {
                types.add( DbTypeFactory.getInstance(dbName));
            }
        }

        return ImmutableList.copyOf(types);
    }
}
