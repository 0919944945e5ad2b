/*
 * Starts CartridgeServerStandIn on port 80 of this machine and points the validation_server
 * registry entry at the local host name, so cartridge requests made through the platform reach it.
 * The PIN test runs an e-pack and a plain cartridge validation against it, the download test asks
 * for a session id and downloads a registered session, and the last test checks e-pack answers
 * offline by building each answer with its MAC. All tests share the server, and its recorded
 * request paths show what was sent.
 */
package blackboard.platform.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.cartridge.CartridgeDownload;
import blackboard.data.course.Cartridge;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.cartridge.CartridgeDownloadDAO;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cartridge.CartridgeServerStandIn;

/**
 * The cartridge server named by validation_server is the licence server's stand-in, which refuses
 * everything: the PIN checks and the download run up to that refusal and report it.
 */
class CartridgeServerRefusalTest
{
  /**
   * Opened once for all tests and closed in stop(); its request log keeps growing across the
   * tests.
   */
  private static CartridgeServerStandIn _server;
  private static String _host;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // the download URLs carry no port, so the stand-in listens on port 80 of this machine
    _server = new CartridgeServerStandIn(80);
    _host = InetAddress.getLocalHost().getHostName();
    // Set after the server starts, so DownloadUrl.lookupValidationServer in epack() returns this
    // machine's name.
    SystemRegistryUtil.setString("validation_server", _host);
  }

  @AfterAll
  static void stop()
  {
    _server.close();
  }

  /** The shared secret as the cartridge carries it: "[length]*[secret]", Blowfish-encrypted, Base64. */
  private static String encodeSecret(String secret) throws Exception
  {
    // Blowfish in CBC mode with PKCS5 padding over the UTF-8 text, keyed by the fixed string
    // below. EPackUtils.sharedDecrypt has to undo this, as the last test checks.
    Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("COBALT_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "Blowfish"),
                new IvParameterSpec(new byte[8]));
    // Text after the secret is ignored on decoding because the length prefix says how many
    // characters to take: "6*s3cretpadding" decodes to s3cret.
    byte[] enc = cipher.doFinal((secret.length() + "*" + secret + "padding").getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(enc);
  }

  /**
   * An e-pack cartridge with a fixed identifier and the encoded secret. Its request URL names the
   * validation server, so its PIN checks go to the local server.
   */
  private static Cartridge epack() throws Exception
  {
    Cartridge cartridge = new Cartridge();
    cartridge.setType(Cartridge.Type.EPACK);
    cartridge.setIdentifier("978-0-00-000000-2");
    cartridge.setSecret(encodeSecret("s3cret"));
    cartridge.setRequestUrl("http://" + DownloadUrl.lookupValidationServer() + "/cgi-bin/bbenroll");
    return cartridge;
  }

  @Test
  void pinChecksReportTheRefusal() throws Exception
  {
    Course course = new Course();
    course.setBatchUid("BIO-101");
    User user = new User();
    user.setBatchUid("student1");

    // The refusal comes back as an invalid result rather than an exception, carrying the support
    // text for the UNKNOWN code from the content_exchange bundle.
    PinValidationResult epackResult = PinValidator.getInstance(epack()).validate(course, user, "PIN-ABC");
    assertFalse(epackResult.isValid());
    assertEquals(BundleManagerFactory.getInstance().getBundle("content_exchange")
                     .getString(EpackValidationResult.Code.UNKNOWN.getMessageKey()), epackResult.getSupportInstructions());
    // The last recorded request belongs to this validation: the path /cgi-bin/bbenroll with
    // FUNCTION=VALIDATE_PIN and a MAC in the query.
    String epackRequest = _server.getRequests().get(_server.getRequests().size() - 1);
    assertTrue(epackRequest.startsWith("/cgi-bin/bbenroll") && epackRequest.contains("FUNCTION=VALIDATE_PIN")
               && epackRequest.contains("MAC="), epackRequest);

    // A cartridge without the EPACK type goes to the other validator, whose result carries the
    // HTTP status and the publisher name that the server sent.
    Cartridge plain = new Cartridge();
    plain.setIdentifier("CART-1");
    CartridgePinValidationResult cartResult = (CartridgePinValidationResult) PinValidator.getInstance(plain)
        .validate(course, user, "PIN-ABC");
    assertFalse(cartResult.isValid());
    assertEquals(403, cartResult.getHttpResponseCode());
    assertEquals(CartridgeServerStandIn.PUBLISHER_NAME, cartResult.getPublisherName());
  }

  @Test
  void downloadReportsTheRefusal() throws Exception
  {
    // getSid turns the 403 into a detailed exception that holds the status and the server's
    // support instruction.
    CartridgeDownloadDetailedException refused = assertThrows(CartridgeDownloadDetailedException.class,
                                                               () -> CartridgeDownloader.getSid("PIN-XYZ"));
    assertEquals(403, refused.getHttpStatus());
    assertEquals(CartridgeServerStandIn.SUPPORT_INSTRUCTION, refused.getSupportInstruction());

    String sid = "sid-" + System.nanoTime();
    // Creates the download record for this fresh session id, which is reloaded below to read its
    // status.
    CartridgeDownloadManager.getInstance().importCartridge(sid, null);
    assertThrows(CartridgeDownloadException.class,
                 () -> CartridgeDownloader.download(sid, Files.createTempDirectory("cartridges").toFile()));
    // The download reached /cgi-bin/bbcart before it failed.
    assertTrue(_server.getRequests().stream().anyMatch(r -> r.startsWith("/cgi-bin/bbcart")));
    // A refused download is marked FailedDoNotRetry rather than left for another attempt.
    assertEquals(CartridgeDownload.DownloadStatus.FailedDoNotRetry,
                 CartridgeDownloadDAO.getInstance().loadByCartridgeSessionId(sid).getDownloadStatus());
  }

  @Test
  void epackResultsAreCheckedAgainstSequenceAndMac() throws Exception
  {
    Cartridge cartridge = epack();
    // The encoded secret decodes back to s3cret together with the cartridge identifier.
    assertEquals("s3cret", EPackUtils.sharedDecrypt(cartridge.getSecret(), cartridge.getIdentifier()));

    // The MAC covers RC, REASON, EXPIRY and SEQNO joined in that order, "0"+"0"+"2030-01-01"+"42"
    // giving "002030-01-0142", keyed by the shared secret.
    String mac = EpackPinValidator.generateRequestMac("0" + "0" + "2030-01-01" + "42", "s3cret");
    String answer = "RC=0&REASON=0&EXPIRY=2030-01-01&SEQNO=42&MAC=" + mac;
    // SUCCESS needs the expected sequence number, so the same answer checked against 43 gives
    // REJECTED_INVALID_SEQNO.
    assertEquals(EpackValidationResult.Code.SUCCESS, new EpackValidationResult(answer).getResultCode(cartridge, "42"));
    assertEquals(EpackValidationResult.Code.REJECTED_INVALID_SEQNO,
                 new EpackValidationResult(answer).getResultCode(cartridge, "43"));
    // Putting X in front of the MAC breaks the match while the sequence number still matches.
    assertEquals(EpackValidationResult.Code.REJECTED_INVALID_MAC_RECEIVED,
                 new EpackValidationResult(answer.replace("MAC=", "MAC=X")).getResultCode(cartridge, "42"));
    // An empty EXPIRY adds nothing to the MAC input: "86"+"1"+""+"42" gives "86142". With a valid
    // MAC, RC 86 maps to REJECTED_NO_SUCH_PIN.
    String noPin = "RC=86&REASON=1&EXPIRY=&SEQNO=42&MAC=" + EpackPinValidator.generateRequestMac("861" + "" + "42", "s3cret");
    assertEquals(EpackValidationResult.Code.REJECTED_NO_SUCH_PIN,
                 new EpackValidationResult(noPin).getResultCode(cartridge, "42"));
  }
}
