/*
 * Parses a resource id such as "_12_3" (leading underscore optional) into a long key and an int
 * docstore id. It prints the id back with the underscore, orders by key then docstore id, and
 * builds equality and hashing from the same two fields. isSet always returns true.
 */
package blackboard.persist;

import blackboard.util.StringUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XythosId extends Id
{
    private static final long serialVersionUID = -5310924535256781253L;

    /**
     * Group 1 captures the key and group 2 the docstore id. "_12_3" and "12_3" match; "12" and
     * "_a_3" do not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^_?(\\d+)_(\\d+)$");	// The leading "_" is optional.

    private final long _key; // item key component
    private final int _docstoreId; // docstore id

    public XythosId(DataType dataType, String resourceId)
    {
        super(dataType);

        if (StringUtil.isEmpty(resourceId))
        {
            throw new IllegalArgumentException("Missing resourceId");
        }

        final Matcher matcher = ID_PATTERN.matcher(resourceId);
        if (!matcher.matches())
        {
            throw new IllegalArgumentException("Missing resourceId");
        }

        // A digit run too large for long or int makes valueOf throw NumberFormatException, which
        // is a subclass of IllegalArgumentException.
        this._key = Long.valueOf(matcher.group(1));
        this._docstoreId = Integer.valueOf(matcher.group(2));
    }

    @Override
    public boolean isSet()
    {
        return true;
    }

    @Override
    public String toExternalString()
    {
        // "12_3" parses and then prints as "_12_3".
        return String.format("_%d_%d", _key, _docstoreId);
    }

    @Override
    public String toString()
    {
        return String.format("XythosId{key=%s, dataType=%s}", toExternalString(), getDataType());
    }

    @Override
    public void setContainer()
    {
        // no-op
    }

    public long getKey()
    {
        return _key;
    }

    @Override
    public int compareTo(Id obj)
            throws ClassCastException
    {
        // Comparing with an Id of another class throws ClassCastException.
        final XythosId other = (XythosId) obj;
        final int compare = Long.compare(this._key, other._key);
        if (compare != 0)
        {
            return compare;
        }

        return Integer.compare(this._docstoreId, other._docstoreId);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }
        XythosId xythosId = (XythosId) o;
        return this._key == xythosId._key && this._docstoreId == xythosId._docstoreId;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_key, _docstoreId);
    }
}
