/*
 * Stores a Money value as its sub-unit amount in one BIGINT column and, when a currency column is
 * configured, its currency code in a VARCHAR column right after it. Reads rebuild the Money from
 * amount and code. Binding and out-parameter registration fill one or two consecutive positions,
 * and marshall returns how many it used.
 */
package blackboard.persist.impl.mapping;

import blackboard.base.Money;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Currency;

/**
 * Handles persistence of Money properties: the amount in sub units (cents), and optionally the
 * ISO currency code in a second column (the default currency when there is none).
 */
public class MoneyMapping extends AbstractMapping
{
  private final String _strAmountColumn;
  /**
   * Null when the mapping has only the amount column; each method below checks it to choose
   * between one and two positions.
   */
  private final String _strCurrencyColumn;

  public MoneyMapping( String strName, String strAmountColumn, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    this( strName, strAmountColumn, null, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  public MoneyMapping( String strName, String strAmountColumn, String strCurrencyColumn, Use eInsertUse,
                       Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, eInsertUse, eUpdateUse, bPrimaryKey );
    _strAmountColumn = strAmountColumn;
    _strCurrencyColumn = strCurrencyColumn;
  }

  @Override
  public String[] getColumns()
  {
    return _strCurrencyColumn == null ? new String[] { _strAmountColumn } : new String[] { _strAmountColumn,
                                                                                           _strCurrencyColumn };
  }

  /**
   * Nullness comes from the amount alone: a null amount gives null Money even if a currency is
   * stored, and an amount without a currency uses the single-argument Money constructor.
   */
  private static Money toMoney( long subUnits, boolean isNull, String currency )
  {
    if ( isNull )
    {
      return null;
    }
    // trim strips padding first, since Currency.getInstance throws IllegalArgumentException for a
    // code it does not know, such as "USD " with a trailing space.
    return currency == null ? new Money( subUnits ) : new Money( subUnits, Currency.getInstance( currency.trim() ) );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    long amount = rst.getLong( MappingUtils.buildColumnAlias( strTableAlias, _strAmountColumn ) );
    // wasNull must be read before the currency column is fetched, because it reports only the most
    // recent read.
    boolean isNull = rst.wasNull();
    String currency = _strCurrencyColumn == null ? null
                                                 : rst.getString( MappingUtils.buildColumnAlias( strTableAlias,
                                                                                                 _strCurrencyColumn ) );
    return toMoney( amount, isNull, currency );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    long amount = stmt.getLong( nStartPos );
    boolean isNull = stmt.wasNull();
    // The currency is the out parameter right after the amount, e.g. positions 5 and 6 for
    // nStartPos 5.
    String currency = _strCurrencyColumn == null ? null : stmt.getString( nStartPos + 1 );
    return toMoney( amount, isNull, currency );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // A non-Money argument fails here with ClassCastException; null writes null into both columns.
    Money money = (Money) obj;
    if ( money == null )
    {
      stmt.setNull( nStartPos, Types.BIGINT );
    }
    else
    {
      stmt.setLong( nStartPos, money.getSubUnits() );
    }
    if ( _strCurrencyColumn == null )
    {
      return 1;
    }
    if ( money == null )
    {
      stmt.setNull( nStartPos + 1, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos + 1, money.getCurrency().getCurrencyCode() );
    }
    return 2;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.BIGINT );
    if ( _strCurrencyColumn != null )
    {
      stmt.registerOutParameter( nStartPos + 1, Types.VARCHAR );
    }
  }
}
