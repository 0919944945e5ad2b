/*
 * Tests Money. It parses amounts written with or without a dollar sign and grouping commas, then
 * covers arithmetic, formatting with and without the symbol, equality and ordering. A parse
 * failure writes to the log, so the class first starts the config and log services from files in a
 * temporary home and later reads the log file back.
 */
package blackboard.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.BbServiceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Currency;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoneyTest
{
  private static final Currency EUR = Currency.getInstance("EUR");
  private static final Currency USD = Currency.getInstance("USD");

  @TempDir
  static Path home;

  /** A parse failure is logged through the log service, so configuration and logging run. */
  @BeforeAll
  static void startLogging() throws Exception
  {
    Path config = Files.createDirectories(home.resolve("config"));
    Files.write(config.resolve("bb-config.properties"), new byte[0]);
    Path services = config.resolve("service-config.properties");
    // The services file lists config before log in blackboard.service.order and names the class of
    // each service.
    Files.write(services, ("blackboard.service.order=config,log\n"
                           + "blackboard.service.config.class=blackboard.platform.config.impl.ConfigurationServiceImpl\n"
                           + "blackboard.service.log.class=blackboard.platform.log.impl.LogServiceImpl\n")
        .getBytes(StandardCharsets.UTF_8));
    // Running services are shut down first, so init starts just these two, reading the services
    // file from the temporary home.
    BbServiceManager.shutdown();
    BbServiceManager.init(services.toString(), new Properties(), true);
  }

  @AfterAll
  static void stopLogging()
  {
    BbServiceManager.shutdown();
  }

  @Test
  void parsesWithAndWithoutSymbol()
  {
    assertEquals(123450, new Money("$1,234.50").getSubUnits());
    assertEquals(123400, new Money("$1,234").getSubUnits());
    assertEquals(123450, new Money("1,234.5").getSubUnits());
    // "1.005" is 100.5 sub-units, which rounds up to 101.
    assertEquals(101, new Money("1.005").getSubUnits());
    // An empty string parses to zero instead of failing.
    assertEquals(0, new Money("").getSubUnits());
    assertEquals(EUR, new Money("12.50", EUR).getCurrency());
  }

  @Test
  void unparsableStringIsRejected() throws Exception
  {
    assertThrows(NumberFormatException.class, () -> new Money("twelve dollars"));
    // The failure message must appear in logs/bb-services-log.txt under the temporary home.
    String log = new String(Files.readAllBytes(home.resolve("logs/bb-services-log.txt")), StandardCharsets.UTF_8);
    assertTrue(log.contains("Money value parse failure."));
  }

  @Test
  void arithmeticGivesDefaultCurrency()
  {
    // The sum keeps only the amount. Two EUR values, 150 and 250, give 400 in USD, the default
    // currency; multiply behaves the same way.
    Money sum = new Money(150, EUR).add(new Money(250, EUR));
    assertEquals(new Money(400), sum);
    assertEquals(USD, sum.getCurrency());
    assertEquals(new Money(-100), new Money(150).subtract(new Money(250)));
    assertEquals(new Money(450), new Money(150, EUR).multiply(3));
  }

  @Test
  void formatsWithAndWithoutSymbol()
  {
    assertEquals("$1,234.05", new Money(123405).toString());
    // Without the symbol there are no grouping commas either: 123405 sub-units give "1234.05".
    assertEquals("1234.05", new Money(123405).toString(false));
    assertEquals("0.05", new Money(5).toString(false));
    // The minus sign comes before the symbol: -200 sub-units give "-$2.00".
    assertEquals("-$2.00", new Money(-200).toString());
  }

  @Test
  void equalityChecksCurrencyButOrderingDoesNot()
  {
    Money dollars = new Money(100, USD);
    Money euros = new Money(100, EUR);
    assertNotEquals(dollars, euros);
    // compareTo looks only at the amount, so 100 USD and 100 EUR compare as 0, while equals also
    // checks currency.
    assertEquals(0, dollars.compareTo(euros));
    // new Money(1.0) is one dollar, which is 100 sub-units in USD.
    assertEquals(new Money(1.0), dollars);
    assertEquals(dollars.hashCode(), new Money(100).hashCode());
    assertTrue(new Money(99).compareTo(dollars) < 0);
  }
}
