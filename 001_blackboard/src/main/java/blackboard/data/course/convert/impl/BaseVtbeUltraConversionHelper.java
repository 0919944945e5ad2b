package blackboard.data.course.convert.impl;

import blackboard.base.FormattedText;

import java.util.List;

/**
 * Converts the embedded content of the rich text (VTBE) of an item for Ultra: each kind of embedded
 * element (links, images, audio, video, media) has its own conversion step.
 */
public abstract class BaseVtbeUltraConversionHelper
{
  /**
   * @return the text in BbML, its embedded files turned into BbML file links
   */
  public abstract FormattedText convertEmbeddedData( FormattedText vtbeText );

  /**
   * @return one BbML text for each part (text or file) of the given BbML text
   */
  public abstract List<FormattedText> parseEmbeddedBbMLData( FormattedText bbMLData );

  /**
   * @return the parts of the given BbML text merged into one text part
   */
  public abstract FormattedText condenseEmbeddedBbMLData( FormattedText bbMLData );

  /**
   * Each kind of element has its own step. Each step takes text and returns text, so the steps can
   * run one after another on the result of the last.
   */
  protected abstract FormattedText convertEmbeddedLinks( FormattedText vtbeText );

  protected abstract FormattedText convertEmbeddedImages( FormattedText vtbeText );

  protected abstract FormattedText convertEmbeddedAudios( FormattedText vtbeText );

  protected abstract FormattedText convertEmbeddedVideos( FormattedText vtbeText );

  protected abstract FormattedText convertEmbeddedMedia( FormattedText vtbeText );
}
