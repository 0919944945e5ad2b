/*
 * Builds a minimal HttpServletRequest as a dynamic proxy backed by a map. It then asks
 * BrandingUtil for the style sheet URLs of a page viewed by the administrator on a host with no
 * branding. The test checks the order of the returned list and the Theme that getCssUrls leaves
 * among the request attributes.
 */
package blackboard.platform.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.branding.common.Theme;
import blackboard.test.PlatformTestSupport;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A page of a host with no branding of its own gets the style sheets of the default branding's
 * theme, after the shared ones (right-to-left variants included for a right-to-left page).
 */
class BrandingUtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void hostWithoutBrandingGetsDefaultThemeStyleSheets() throws Exception
  {
    Map<String, Object> attributes = new HashMap<>();
    // Only getServerName, setAttribute and getAttribute are answered; any other request method
    // throws, so the test fails if getCssUrls starts to need more of the request.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        ( proxy, m, a ) -> {
          switch ( m.getName() )
          {
            case "getServerName": return "unbranded.example";
            // Attributes go into the local map so the test can read what getCssUrls stored.
            case "setAttribute": attributes.put( (String) a[ 0 ], a[ 1 ] ); return null;
            case "getAttribute": return attributes.get( (String) a[ 0 ] );
            default: throw new UnsupportedOperationException( m.getName() );
          }
        } );
    // Loads an existing administrator account from the database; the test needs that account to be
    // present.
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );

    // With these arguments the result is expected to include the right-to-left variant after each
    // sheet.
    List<String> css = BrandingUtil.getCssUrls( request, admin, null, null, false, true );

    assertEquals( List.of( BrandingUtil.COMMON_SHARED_CSS, BrandingUtil.COMMON_SHARED_RTL_CSS, "/branding/themes/default/theme.css",
                           "/branding/themes/default/theme_rtl.css" ), css );
    // getCssUrls records the chosen theme under currentTheme, and its ext ref matches the default
    // theme folder in the URLs.
    assertEquals( "default", ( (Theme) attributes.get( "currentTheme" ) ).getExtRef() );
  }
}
