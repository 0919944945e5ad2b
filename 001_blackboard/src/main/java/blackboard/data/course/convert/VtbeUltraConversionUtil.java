package blackboard.data.course.convert;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.convert.impl.VtbeUltraConversionUtilImpl;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;

import java.io.File;

/**
 * The markup steps of converting rich text (VTBE) for Ultra: finding the files that embedded
 * elements point at and writing BbML file links for them.
 */
public interface VtbeUltraConversionUtil
{
  /** The shared instance. */
  public static final IFactory<VtbeUltraConversionUtil> Factory =
      SingletonFactory.getFactory( VtbeUltraConversionUtilImpl.class );

  /**
   * @return the text inside one container element; text that already is one element stays as it is
   */
  StringBuilder checkAndWrapEmbeddedTextContentContainer( String text );

  /**
   * @return the text cleaned to the tags and attributes that BbML allows, its BbML metadata kept
   */
  StringBuilder adhereToBbML( String text );

  /**
   * @param resourceId the id after bbcswebdav/ in an embedded link (a permanent id such as xid-12_1)
   * @return the content system resource
   */
  Resource getResource( String resourceId ) throws PersistenceException;

  /**
   * @param resourceId the path of the file below the course's private document folder
   * @return the file of the course's private documents
   */
  Resource getPrivateDocResource( Course course, File rootPrivateDocPath, String resourceId ) throws PersistenceException;

  /**
   * @return the alternative text (alt, else title) of the element, null when it has none
   */
  String getAlternativeText( String element );

  /**
   * @return the data-bbfile attribute that describes the file to BbML
   */
  StringBuilder getFileMetadataAttribute( ResourceFile file, String alternativeText, String displayName );

  /**
   * @return a BbML file link (anchor with data-bbfile) to the file at src
   */
  StringBuilder getAnchorTag( String src, String alternativeText, ResourceFile file );

  /**
   * @return the converted element without the white space and empty paragraph around it
   */
  String unwrapContent( String content );

  /**
   * @return the text without the empty elements that removing embedded content left behind
   */
  StringBuilder sanitizeContent( String text );
}
