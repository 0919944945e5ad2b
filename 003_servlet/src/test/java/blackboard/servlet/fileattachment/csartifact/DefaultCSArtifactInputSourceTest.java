/*
 * Builds DefaultCSArtifactInputSource in two ways, each with the field prefix entry. The first
 * uses a multipart form and no plain request, and the second uses a plain request and no form. In
 * the first, the checkbox and footer fields are both true, and the type, location and name are
 * read back. In the second, the checkbox is false, and the name given in the request reads back as
 * null.
 */
package blackboard.servlet.fileattachment.csartifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.Test;

/**
 * The editor's "save as artifact" fields of one text box are read from the submitted form only when
 * the box was ticked under the editor's footer.
 */
class DefaultCSArtifactInputSourceTest
{
  @Test
  void artifactFieldsAreReadOnlyWhenSavingAsArtifact()
  {
    MultipartRequest form = new MultipartRequest( new ServletMocks.Request( "POST", "/blog/save" ).proxy() );
    // Each field name is the prefix entry followed by the field's own name.
    form.addParameter( "entrysaveAsArtifactCheckBoxValue", "true" );
    form.addParameter( "entryshowArtifactVTBEFooter", "true" );
    form.addParameter( "entrysaveAsArtifactType", "FILE" );
    form.addParameter( "entrysaveAsArtifactLocationValue", "/users/sam/artifacts" );
    form.addParameter( "entrysaveAsArtifactName", "Reflection" );
    form.addParameter( "entrysaveAsArtifactOverwriteValue", "false" );
    // Null request: every value here comes from the multipart form.
    CSArtifactInputSource saved = new DefaultCSArtifactInputSource( form, null, "entry" );
    assertEquals( "FILE", saved.getSaveAsArtifactType() );
    assertEquals( "/users/sam/artifacts", saved.getSaveAsArtifactLocationValue() );
    assertEquals( "Reflection", saved.getSaveAsArtifactName() );

    ServletMocks.Request plain = new ServletMocks.Request( "POST", "/blog/save" )
        .param( "entrysaveAsArtifactCheckBoxValue", "false" ).param( "entrysaveAsArtifactName", "Reflection" );
    // Null form: the values come from the plain request's parameters.
    CSArtifactInputSource notSaved = new DefaultCSArtifactInputSource( null, plain.proxy(), "entry" );
    assertEquals( "false", notSaved.getSaveAsArtifactCheckBoxValue() );
    // The name is present in the request but is not read because the checkbox is false; the
    // checkbox value itself still reads back.
    assertNull( notSaved.getSaveAsArtifactName() );
  }
}
