/*
 * Sets up one theme type and one default colour palette in the branding tables and writes the
 * palette's style sheets into docs/colorpalettes/<ext_ref> under the configured home directory. It
 * then checks what ColorPalettePickerHelper.getPalettes builds for that palette. colorpalette.css
 * supplies the map with no theme type, and h9web_type.css supplies the map for that type. cleanUp
 * deletes the rows and the folder, both before setup and after all tests.
 */
package blackboard.servlet.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.servlet.data.ColorPaletteBean;
import blackboard.test.PlatformTestSupport;
import blackboard.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The colour palette picker shows each palette with the preview styles of its style sheets: one per
 * theme type and one for no theme type.
 */
class ColorPalettePickerHelperTest
{
  /**
   * Stays null until setup creates the folder, which lets cleanUp skip the folder delete on its
   * first call.
   */
  private static File _paletteDir;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Runs first so rows from an earlier run do not duplicate the ext_refs; _paletteDir is still
    // null here, so only rows are deleted.
    cleanUp();
    update( "INSERT INTO branding_theme_type (name, ext_ref) VALUES ('Test type', 'h9web_type')" );
    update( "INSERT INTO branding_color_palette (name, ext_ref, default_ind) VALUES ('Ocean', 'h9web_ocean', 'Y')" );
    // The folder is named after the palette's ext_ref, under docs/colorpalettes of the home
    // directory.
    _paletteDir = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), "docs/colorpalettes/h9web_ocean" );
    _paletteDir.mkdirs();
    Files.write( new File( _paletteDir, "colorpalette.css" ).toPath(),
                 ".schemePreview { border:2px solid #036 }\n.schemePreviewHead { color:#fff; background-color:#036; }".getBytes() );
    // Named after the theme type's ext_ref; this sheet supplies the map for that type.
    Files.write( new File( _paletteDir, "h9web_type.css" ).toPath(), ".schemePreview { border:1px dotted #036; }".getBytes() );
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    update( "DELETE FROM branding_color_palette WHERE ext_ref = 'h9web_ocean'" );
    update( "DELETE FROM branding_theme_type WHERE ext_ref = 'h9web_type'" );
    if ( _paletteDir != null )
    {
      FileUtil.delete( _paletteDir );
    }
  }

  @Test
  void paletteCarriesPreviewStylesOfEachThemeType()
  {
    List<ColorPaletteBean> palettes = ColorPalettePickerHelper.getPalettes( null );
    // Other palettes may exist, so the one inserted here is picked by its ext_ref.
    ColorPaletteBean ocean = palettes.stream().filter( p -> "h9web_ocean".equals( p.getExtRef() ) ).findFirst().get();
    Map<String, Map<String, String>> css = ocean.getCssMaps();

    // Keys are theme_type_ followed by the type's ext_ref, which is empty for colorpalette.css.
    // Selectors lose their leading dot, and declarations keep their text, with a trailing
    // semicolon where the source had none: border:2px solid #036 becomes border:2px solid #036;.
    assertEquals( "border:2px solid #036;", css.get( "theme_type_" ).get( "schemePreview" ) );
    assertEquals( "color:#fff; background-color:#036;", css.get( "theme_type_" ).get( "schemePreviewHead" ) );
    assertEquals( "border:1px dotted #036;", css.get( "theme_type_h9web_type" ).get( "schemePreview" ) );
  }

  private static void update( String sql )
  {
    new JdbcQueryHelper( sql ).executeUpdate();
  }
}
