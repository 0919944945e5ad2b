/*
 * Builds a LIKE condition for each column the property maps to, joined with AND. bind then binds
 * the search value once. Large-object columns whose database needs a special form get their SQL
 * and a rewritten value from the dialect. Other columns use the dialect's standard like, with the
 * value's wildcards escaped except percent signs. A large-object search made only of percent signs
 * and spaces becomes an always-true condition with nothing bound. generateSql must run before
 * bind, because it can replace the stored value.
 */
package blackboard.platform.query.impl;

import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

public class LikeExpression extends AliasedCriterion {
	
	private final String _name;
	/**
	 * Not final, because generateSql replaces it with the dialect's large-object form of the
	 * value.
	 */
	private String _value;
	private boolean _onlob = false;
	/**
	 * Defaults to true for the shorter constructors, which never change it.
	 */
	private boolean _useUnicodeLike = true;

	public LikeExpression(final String alias, final String name, final String value, final boolean ignoreCase) {
		super(alias, ignoreCase);
		_name = name;
		_value = value;
	}

	public LikeExpression(final String alias, final String name, final String value, final boolean ignoreCase, final boolean onlob) {
		this(alias, name, value, ignoreCase);
		_onlob = onlob;
	}

	public LikeExpression(final String alias, final String name, final String value, final boolean ignoreCase, final boolean onlob, final boolean useUnicodeLike) {
		this(alias, name, value, ignoreCase);
		_onlob = onlob;
		_useUnicodeLike = useUnicodeLike;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof LikeExpression) {
			final LikeExpression expression = (LikeExpression) obj;
			return super.equals(obj) && Objects.equals(_name, expression._name)
					&& Objects.equals(_value, expression._value) && (Objects.equals(_onlob, expression._onlob));
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), _name, _value, _onlob);
	}

	/**
	 * @see blackboard.platform.query.impl.AliasedCriterion#generateSql(blackboard.platform.query.Criteria)
	 */
	@Override
	public String generateSql(final Criteria criteria) {
		final StringBuilder sb = new StringBuilder();

		if (!isSupportedCriteria()) {
			// An unsupported search matches every row, so a blank large-object search filters
			// nothing.
			return " 1 = 1";
		} else {
			String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);

			for (String column : columns) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				// The large-object branch is taken only when onlob is set and the dialect also
				// reports that it needs a special LIKE for such columns.
				final DbTypeDML dml = getDbType(criteria).getDML();

				if (_onlob && dml.requiresNonStandardLikeForLobColumns()) {
					String likeStatement = dml.getLikeStatementForLobColumn(_value, column,
							needsConversionToLowerCase(criteria));
					sb.append(likeStatement);
					// bind later reads this rewritten value, which is why generateSql has to be
					// called before bind.
					_value = dml.getLikeValueForLobColumn(_value);
				} else {
					// The case flag given here is the same one bind uses to lower-case the value,
					// so the column side and the bound value are treated alike.
					sb.append(dml.like(column, needsConversionToLowerCase(criteria), _useUnicodeLike, true));
				}
			}
		}

		return sb.toString();
	}

	private boolean isSupportedCriteria() {
		// Example: with onlob set, "%%" or "% %" becomes blank after percent signs turn into
		// spaces and the result is trimmed, so the criterion is unsupported. Without onlob, every
		// value is supported.
		return !(_onlob && _value.replace('%', ' ').trim().length() <= 0);
	}

	/**
	 * @see blackboard.platform.query.impl.AliasedCriterion#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex,
	 *      blackboard.platform.query.Criteria)
	 */
	@Override
	public void bind(final PreparedStatement stmt, final BindIndex index, final Criteria criteria) throws SQLException {
		if (!isSupportedCriteria()) {
			// Must mirror generateSql: the always-true form wrote no placeholder, so nothing may
			// be bound.
			return;
		}
		String escapedValue;
		final DbTypeDML dml = getDbType(criteria).getDML();
		if (_onlob && dml.requiresNonStandardLikeForLobColumns()) {
			escapedValue = _value;
		} else {
			// The value is escaped by the dialect, then any escaped percent "!%" is turned back
			// into "%". Percent signs in the search term therefore still act as wildcards, while
			// anything else the dialect escaped stays escaped.
			escapedValue = dml.escapeLikeWildcards(_value).replace("!%", "%");
		}

		if (needsConversionToLowerCase(criteria)) {
			escapedValue = escapedValue.toLowerCase();
		}
		final Binder b = criteria.getQueryContext().getBinder(getAlias(), _name);
		b.bind(stmt, index, escapedValue);
	}

	private DbType getDbType(Criteria criteria) {
		return criteria.getQueryContext().getDbType();
	}

}
