/*
 * Signs a file URL for user _1_1 and checks that the signed form is recognised as signed, names
 * its signer and verifies. It then checks that verification fails once the file name in it is
 * changed, and that unsigning gives back the original URL.
 */
package blackboard.servlet.fileusage.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.security.authentication.FileUrlSignatureSecurityException;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File URLs signed for a user verify until changed, and unsigning gives back the plain URL.
 */
class FileUrlSignatoryTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void signedUrlVerifiesUntilTamperedAndStrips() throws Exception
  {
    FileUrlSignatory signatory = FileUrlSignatory.Factory.getInstance();
    String url = "/bbcswebdav/courses/DEMO/notes.pdf?x=1";
    // The URL already has a query, x=1, so the signature must be added without losing it;
    // unsignUrl must return it unchanged.
    String signed = signatory.signUrl( url, 60, false, "_1_1" );

    assertTrue( signatory.isUrlSigned( signed ) );
    assertEquals( "_1_1", signatory.getSigningUser( signed ) );
    // Returns normally on a good signature; any exception fails the test.
    signatory.verifyUrlSignature( signed );
    // Changing the file name while keeping the signature breaks the match, so verification throws.
    assertThrows( FileUrlSignatureSecurityException.class,
                  () -> signatory.verifyUrlSignature( signed.replace( "notes.pdf", "other.pdf" ) ) );
    assertEquals( url, signatory.unsignUrl( signed ) );
  }
}
