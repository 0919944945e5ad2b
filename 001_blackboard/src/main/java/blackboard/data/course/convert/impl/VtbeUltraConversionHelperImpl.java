/*
 * Rewrites Classic VTBE HTML into BbML markup that Ultra can show, and splits or merges BbML
 * documents that hold several parts. convertEmbeddedData is the entry point. It wraps the text in
 * a container and lifts embedded items out of tables. It then runs passes for links, images,
 * audio, video, object media and iframes, each rewriting matched tags into anchors, and finally
 * adds BbML metadata and normalizes the markup. Each pass scans its input with a regex and edits a
 * copy, so later passes see earlier results. All methods share the item, category and report given
 * at construction, and record their outcomes as report messages.
 */
package blackboard.data.course.convert.impl;

import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.convert.UltraConversionCategory;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.data.course.convert.UltraConversionRiskClassification;
import blackboard.data.course.convert.VtbeUltraConversionUtil;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.BbResource;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rest.data.BbMLMetadata;
import blackboard.platform.rest.data.BbMLPart;
import blackboard.platform.rest.data.BbMLStructure;
import blackboard.platform.rest.data.BbMLTextPart;
import blackboard.platform.rest.data.BbMLUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONSerializer;

/**
 * Utility class used during ultra conversion to convert embedded content of VTBE items.
 */
public class VtbeUltraConversionHelperImpl extends BaseVtbeUltraConversionHelper {

  private static final String WIRIS_MATHML_CLASS = "WirisFormula";

  protected static final String WIRIS_MATHML_ATTR = "data-mathml";

  /**
   * Lazily matches each table from its opening tag to the nearest closing tag, so with nesting the
   * match stops at the inner closing tag. Example: "<table>a<table>b</table>c</table>" matches
   * "<table>a<table>b</table>".
   */
  private static final Pattern TABLE_EMBEDDED_CONTENT_PATTERN = Pattern.compile("<table[^>]*>(.*?)</table>",
      Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

  private static final Pattern CLASSIC_EMBEDDED_ANCHOR_PATTERN = Pattern
      .compile(
          "((<a[^>]+href\\s*=\\s*['\"](@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+)['\"])(\\s+data-bbid\\s*=\\s*['\"]([^'\"]+)['\"])?[^>]*)(>(.*?)</a>)",
          Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

  /**
   * Group 1 is the whole src value, group 2 its placeholder prefix and group 3 the path after it;
   * only quoted src values starting with one of the three prefixes match.
   */
  private static final Pattern CLASSIC_EMBEDDED_IMAGE_PATTERN = Pattern
      .compile(
          "<img[^>]+src\\s*=\\s*['\"]((@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+))['\"][^>]*>",
          Pattern.CASE_INSENSITIVE);

  /**
   * Used with matches(), so it must fit the entire img tag; class must come before data-mathml for
   * an image to count as a formula.
   */
  private static final Pattern CLASSIC_EMBEDDED_MATHML_PATTERN = Pattern.compile(
      "<img[^>]+class\\s*=\\s*['\"]WirisFormula['\"][^>]+data-mathml\\s*=\\s*['\"][^>]+['\"][^>]*>", Pattern.CASE_INSENSITIVE);

  /**
   * Same groups as the image pattern; the match runs to the nearest closing audio tag, so the
   * whole element, inner content included, is replaced.
   */
  private static final Pattern CLASSIC_EMBEDDED_AUDIO_PATTERN = Pattern.compile(
      "<audio[^>]+src\\s*=\\s*['\"]((@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+))['\"][^>]*>.*?</audio>",
      Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

  /**
   * Same groups and extent as the audio pattern, applied to video elements.
   */
  private static final Pattern CLASSIC_EMBEDDED_VIDEO_PATTERN = Pattern.compile(
      "<video[^>]+src\\s*=\\s*['\"]((@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+))['\"][^>]*>.*?</video>",
      Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

  /**
   * The lazy gap before src also crosses line breaks because of DOTALL, so the src may sit in a
   * child tag rather than on the object tag itself.
   */
  private static final Pattern CLASSIC_EMBEDDED_MEDIA_PATTERN = Pattern.compile(
      "<object.*?src\\s*=\\s*['\"]((@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+))['\"][^>]*>.*?</object>",
      Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

  /**
   * Matches any iframe with a double-quoted src, whatever it points at; group 1 is the src value.
   */
  private static final Pattern IFRAME_VIDEOS_PATTERN = Pattern
      .compile("<iframe[^>]*\\ssrc\\s*=\\s*\"([^\"]*)\"[^>]*>.*?</iframe>", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

  /**
   * Null when built through the shorter constructor; handed to private-document lookups for paths
   * without "bbcswebdav".
   */
  private final Course _course;

  /**
   * The item being converted; its id appears in log messages and it is attached to every report
   * message.
   */
  private final Identifiable _obj;

  /**
   * Null when built through the shorter constructor; used together with the course for
   * private-document lookups.
   */
  private final File _rootPrivateDocPath;

  /**
   * Receives every status message the conversion methods produce; the caller that passed it in
   * reads the results.
   */
  private final UltraConversionReport _report;

  private final UltraConversionCategory _category;

  private final LogService _logService;

  private final VtbeUltraConversionUtil _util;

  /**
   * Keyed by the data-bbid value found on an anchor; may be null, which convertEmbeddedLinks
   * checks before use.
   */
  private Map<String,BbResource> _processedFileAttachments;

  /**
   * Constructor.
   * 
   * @param obj
   * @param processedFileAttachments a convenience Map containing processed File Attachments. Key is the Xythos id and value is the
   *          BbResource.
   * @param report
   * @param category
   */
  public VtbeUltraConversionHelperImpl(Identifiable obj, Map<String,BbResource> processedFileAttachments, UltraConversionReport report,
      UltraConversionCategory category) {
    // Delegates with no course and no private document root, so private-document lookups receive
    // nulls.
    this(null, null, obj, processedFileAttachments, report, category);
  }

  /**
   * Constructor. This is used when the VTBE item is a type of Course.
   * 
   * @param course
   * @param rootPrivateDocPath
   * @param obj
   * @param processedFileAttachments a convenience Map containing processed File Attachments. Key is the Xythos id and value is the
   *          BbResource.
   * @param report
   * @param category
   */
  public VtbeUltraConversionHelperImpl(Course course, File rootPrivateDocPath, Identifiable obj, Map<String,BbResource> processedFileAttachments,
      UltraConversionReport report, UltraConversionCategory category) {
    super();
    _course = course;
    _rootPrivateDocPath = rootPrivateDocPath;
    _obj = obj;
    _report = report;
    _category = category;
    // Logger and util come from their factories, not from the caller.
    _logService = LogServiceFactory.getInstance();
    _util = VtbeUltraConversionUtil.Factory.getInstance();
    _processedFileAttachments = processedFileAttachments;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FormattedText convertEmbeddedData(FormattedText vtbeText) {
    // Empty text, or text that already carries BbML metadata, is returned as the same object, so
    // converting an already converted item changes nothing.
    if (StringUtil.isEmpty(vtbeText) || BbMLUtil.containsBbMLMetadata(vtbeText.getText())) {
      // The data is already compatible with Ultra.
      return vtbeText;
    }

    // Wrap embedded text and content in a container.
    StringBuilder convertedText = _util.checkAndWrapEmbeddedTextContentContainer(vtbeText.getText());

    // The input's type is kept through the passes and only the final result is forced to HTML.
    // Tables are handled first so that items moved below a table are still converted by the later
    // passes.
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    // Handling Embedded Content with Tables
    convertedVtbeText = handleEmbeddedContentInTable(convertedVtbeText);

    // Handling Embedded Links
    convertedVtbeText = convertEmbeddedLinks(convertedVtbeText);

    // Handling Embedded Images
    convertedVtbeText = convertEmbeddedImages(convertedVtbeText);

    // Handling Embedded Audios
    convertedVtbeText = convertEmbeddedAudios(convertedVtbeText);

    // Handling Embedded Videos
    convertedVtbeText = convertEmbeddedVideos(convertedVtbeText);

    // Handling Embedded Media
    convertedVtbeText = convertEmbeddedMedia(convertedVtbeText);

    // Handling iframe video
    convertedVtbeText = convertIframes(convertedVtbeText);

    // Editor version 1 is recorded only if the converted text has no metadata yet.
    BbMLMetadata metadata = new BbMLMetadata();
    metadata.setBbMLEditorVersion(1);

    convertedText = BbMLUtil.addBbMLMetadataIfMissing(convertedVtbeText.getText(), metadata);
    // adhereToBbML runs on the full document after the metadata has been added.
    convertedText = _util.adhereToBbML(convertedText.toString());

    convertedVtbeText = new FormattedText(convertedText.toString(), FormattedText.Type.HTML);

    // Need to log a message if the data were changed via the parse.
    if (!StringUtil.isEqual(vtbeText.getText(), convertedVtbeText.getText())) {
      // Compares the original input with the final output; any difference, including an added
      // wrapper or metadata, yields a Partial message with no risk.
      _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.warning.message",
          UltraConversionMessage.UltraConversionStatus.Partial, _category, _obj, UltraConversionRiskClassification.None));
    }

    return convertedVtbeText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<FormattedText> parseEmbeddedBbMLData(FormattedText bbMLData) {
    // The result is never null; the empty list is returned for empty input.
    List<FormattedText> parsedEmbeddedBbMLs = Lists.newArrayList();

    if (StringUtil.isEmpty(bbMLData)) {
      return parsedEmbeddedBbMLs;
    }

    // A structure with no parts also yields the empty list.
    BbMLStructure structure = new BbMLStructure(bbMLData.getText());
    List<BbMLPart> parts = structure.getParts();

    if (CollectionUtils.isEmpty(parts)) {
      return parsedEmbeddedBbMLs;
    }

    // Each part becomes its own BbML document carrying the whole structure's metadata and the
    // input's type. Example: three parts give three FormattedText items with identical metadata.
    BbMLMetadata metadata = structure.getMetadata();

    for (BbMLPart part : parts) {
      try {
        String contentTag = part.toPersistenceString();
        StringBuilder convertedText = BbMLUtil.addBbMLMetadataIfMissing(contentTag, metadata);
        convertedText = _util.adhereToBbML(convertedText.toString());
        parsedEmbeddedBbMLs.add(new FormattedText(convertedText.toString(), bbMLData.getType()));
      } catch (JsonProcessingException e) {
        // A part that fails to serialize is logged, reported as a Failure with Medium risk and
        // left out, while the remaining parts still go on; the list can therefore be shorter than
        // the part count.
        String msg = String.format("Failed to parse BbML part %s for Object with Id %s", part.toString(), Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.part.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }
    }

    return parsedEmbeddedBbMLs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FormattedText condenseEmbeddedBbMLData(FormattedText bbMLData) {
    // Empty input is returned as it is.
    if (StringUtil.isEmpty(bbMLData)) {
      return bbMLData;
    }

    BbMLStructure structure = new BbMLStructure(bbMLData.getText());
    List<BbMLPart> parts = structure.getParts();

    // With no parts or a single part there is nothing to join, so the input object comes back
    // unchanged.
    if (CollectionUtils.isEmpty(parts) || parts.size() == 1) {
      return bbMLData;
    }

    boolean firstPart = true;
    StringBuilder condensedText = new StringBuilder();

    for (BbMLPart part : parts) {

      // Parts are joined with a non-breaking space. Example: three parts give A&nbsp;B&nbsp;C.
      if (!firstPart) {
        // Separate consecutive parts with a non-breaking space.
        condensedText.append("&nbsp;");
      }

      try {
        // Text parts contribute their raw body text rather than a persisted form.
        if (part instanceof BbMLTextPart) {
          condensedText.append(((BbMLTextPart) part).getBody().getRawText());
        } else {
          // Any part that is not a text part must be a file part; the cast throws otherwise, and
          // only JsonProcessingException is caught below.
          BbMLFilePart filePart = (BbMLFilePart) part;

          // Attributes and id are cleared so that the serialized tag carries neither before it is
          // merged into the text.
          filePart.resetAttributes();
          filePart.setId(null);

          String contentTag = filePart.toPersistenceString();

          condensedText.append(_util.adhereToBbML(contentTag));
        }
      } catch (JsonProcessingException e) {
        // The separator was already appended before a failing part, and firstPart still becomes
        // false, so parts A, a failing B and C give A&nbsp;&nbsp;C.
        String msg = String.format("Failed to parse BbML part %s for Object with Id %s", part.toString(), Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.part.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }

      firstPart = false;
    }

    // All joined content becomes one text part; the original structure's metadata is then added if
    // the serialized part lacks it.
    BbMLTextPart textPart = new BbMLTextPart(condensedText.toString());

    BbMLMetadata metadata = structure.getMetadata();

    condensedText = BbMLUtil.addBbMLMetadataIfMissing(textPart.toPersistenceString(), metadata);

    FormattedText condensedEmbeddedBbML = new FormattedText(condensedText.toString(), bbMLData.getType());

    return condensedEmbeddedBbML;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FormattedText convertEmbeddedLinks(FormattedText vtbeText) {
    // The builder is the edited copy. The matcher runs over the unchanged input, so replacements
    // never shift match positions, and each match is found again in the copy by its text.
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    Matcher matcher = CLASSIC_EMBEDDED_ANCHOR_PATTERN.matcher(vtbeText.getText());

    while (matcher.find()) {
      String embeddedLink = matcher.group(0);

      try {
        String resourceId = matcher.group(4);
        Resource resource = null;
        String displayFileName = null;

        String xythosId = matcher.group(6);
        // The attachments map is consulted only when the anchor has a data-bbid right after href;
        // a resource and display name found there take precedence over any lookup.
        if (StringUtil.notEmpty(xythosId)) {
          if (null != _processedFileAttachments) {
            BbResource bbResource = _processedFileAttachments.get(xythosId);
            if (null != bbResource) {
              resource = bbResource.getResource();
              displayFileName = bbResource.getDisplayName();
            }
          }

          // Without a display name from the map, the anchor's inner text (group 8) is used; an
          // anchor without data-bbid keeps a null display name.
          if (StringUtil.isEmpty(displayFileName)) {
            displayFileName = matcher.group(8);
          }
        }

        // Fallback lookup: a tag containing "bbcswebdav" is resolved in the content system by
        // path, any other tag among the course's private documents.
        if (null == resource) {
          resource = StringUtil.contains(embeddedLink, "bbcswebdav") ? _util.getResource(resourceId) : _util.getPrivateDocResource(_course, _rootPrivateDocPath,
            resourceId);
        }

        // Links to folders are deleted from the text entirely and reported as Unavailable with
        // Medium risk.
        if (Resource.Type.FOLDER == resource.getType()) {
          String msg = String
              .format(
                  "Embedded link %s to a folder is not supported. Removing this Embedded link for Object with Id %s",
                  embeddedLink,
                  Id.safeGetExternalString(_obj.getId()));

          _logService.logInfo(msg);
          _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.folder.unavailable",
              UltraConversionMessage.UltraConversionStatus.Unavailable, _category, _obj, UltraConversionRiskClassification.Medium));
          StringUtil.replace(convertedText, embeddedLink, "");
          continue;
        }

        String altText = _util.getAlternativeText(embeddedLink);

        StringBuilder convertedLinkData = new StringBuilder();
        // The new anchor is group 2, a space, the file metadata attribute and group 7, so anything
        // after href in the original opening tag, data-bbid included, is not carried over.
        // Example: <a href="P" data-bbid="X" target="t">T</a> becomes <a href="P" plus the
        // metadata attribute, then ">T</a>".
        convertedLinkData.append(matcher.group(2));
        convertedLinkData.append(" ").append(_util.getFileMetadataAttribute((ResourceFile) resource,
          altText, displayFileName).toString());
        convertedLinkData.append(matcher.group(7));

        StringUtil.replace(convertedText, embeddedLink, _util.unwrapContent(convertedLinkData.toString()));
      } catch (Exception e) {
        // Any failure, such as a missing resource or a resource that is not a file, is logged and
        // reported as a Failure, and the original anchor stays in the text.
        String msg = String.format("Failed to convert the Embedded Link %s for Object with Id %s", embeddedLink, Id.safeGetExternalString(_obj
            .getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.link.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }
    }

    // sanitizeContent runs once over the whole text after every anchor has been handled.
    convertedText = _util.sanitizeContent(convertedText.toString());
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FormattedText convertEmbeddedImages(FormattedText vtbeText) {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    Matcher matcher = CLASSIC_EMBEDDED_IMAGE_PATTERN.matcher(vtbeText.getText());

    while (matcher.find()) {
      String embeddedImage = matcher.group(0);

      // Need to exclude MathML images.
      Matcher mathMLMatcher = CLASSIC_EMBEDDED_MATHML_PATTERN.matcher(embeddedImage);

      // Formula images are skipped and left untouched in the text.
      if (mathMLMatcher.matches()) {
        continue;
      }

      try {
        String resourceId = matcher.group(3);
        // Same lookup rule as links: "bbcswebdav" in the tag selects the content system, otherwise
        // private documents.
        Resource resource = StringUtil.contains(embeddedImage, "bbcswebdav") ? _util.getResource(resourceId) : _util.getPrivateDocResource(_course,
          _rootPrivateDocPath, resourceId);
        String altText = _util.getAlternativeText(embeddedImage);

        // Group 1, the full src value, becomes the anchor target, and the image's alternative text
        // is carried into the anchor.
        StringBuilder convertedImageData = _util.getAnchorTag(matcher.group(1), altText, (ResourceFile) resource);

        StringUtil.replace(convertedText, embeddedImage, _util.unwrapContent(convertedImageData.toString()));
      } catch (Exception e) {
        // On failure the img tag remains as it was, and a Failure with Medium risk is reported.
        String msg = String.format("Failed to convert the Embedded Image %s for Object with Id %s", embeddedImage, Id.safeGetExternalString(_obj
            .getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.image.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FormattedText convertEmbeddedAudios(FormattedText vtbeText) {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    Matcher matcher = CLASSIC_EMBEDDED_AUDIO_PATTERN.matcher(vtbeText.getText());

    while (matcher.find()) {
      String embeddedAudio = matcher.group(0);

      try {
        String resourceId = matcher.group(3);
        // The path in group 3 selects the resource; group 1, the full src, is the anchor target.
        Resource resource = StringUtil.contains(embeddedAudio, "bbcswebdav") ? _util.getResource(resourceId) : _util.getPrivateDocResource(_course,
          _rootPrivateDocPath, resourceId);
        // No alternative text is passed for audio.
        StringBuilder convertedAudioData = _util.getAnchorTag(matcher.group(1), null, (ResourceFile) resource);

        StringUtil.replace(convertedText, embeddedAudio, _util.unwrapContent(convertedAudioData.toString()));

      } catch (Exception e) {
        // On failure the audio element stays in place and a Failure is reported.
        String msg = String.format("Failed to convert the Embedded Audio %s for Object with Id %s", embeddedAudio, Id.safeGetExternalString(_obj
            .getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.audio.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FormattedText convertEmbeddedVideos(FormattedText vtbeText) {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    Matcher matcher = CLASSIC_EMBEDDED_VIDEO_PATTERN.matcher(vtbeText.getText());

    while (matcher.find()) {
      String embeddedVideo = matcher.group(0);

      try {
        String resourceId = matcher.group(3);
        // Same lookup and anchor rules as audio, applied to video elements.
        Resource resource = StringUtil.contains(embeddedVideo, "bbcswebdav") ? _util.getResource(resourceId) : _util.getPrivateDocResource(_course,
          _rootPrivateDocPath, resourceId);
        // No alternative text is passed for video.
        StringBuilder convertedVideoData = _util.getAnchorTag(matcher.group(1), null, (ResourceFile) resource);

        StringUtil.replace(convertedText, embeddedVideo, _util.unwrapContent(convertedVideoData.toString()));

      } catch (Exception e) {
        // On failure the video element stays in place and a Failure is reported.
        String msg = String.format("Failed to convert the Embedded Video %s for Object with Id %s", embeddedVideo, Id.safeGetExternalString(_obj
            .getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.video.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  /**
   * This will convert any &lt;iframe&gt; holding video into &lt;a&gt; with data-bbfile that will serve as an Embedded File in Ultra.
   * 
   * @param vtbeText
   * @return The FormattedText object containing the converted &lt;iframe&gt; data.
   */
  private FormattedText convertIframes(FormattedText vtbeText) {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    Matcher matcher = IFRAME_VIDEOS_PATTERN.matcher(vtbeText.getText());

    while (matcher.find()) {
      String wholeMatch = matcher.group(0);

      String src = matcher.group(1);
      // The src serves as both src and alt in the data-bbfile JSON; a HashMap gives no fixed key
      // order.
      Map<String, String> jsonMap = new HashMap<String, String>();
      jsonMap.put("src", src);
      jsonMap.put("alt", src);
      String bbfile = JSONSerializer.toJSON(jsonMap).toString();

      // Example: an iframe whose src is V becomes <a href="V" data-bbtype="video"
      // data-bbfile="J">V</a>, where J is the JSON passed through TextFormat.escape; the src
      // itself is inserted unchanged.
      String replacement = String.format("<a href=\"%s\" data-bbtype=\"video\" data-bbfile=\"%s\">%s</a>", src, TextFormat.escape(bbfile), src);
      StringUtil.replace(convertedText, wholeMatch, replacement);
    }

    // This pass has no error handling and adds no report messages.
    convertedText = _util.sanitizeContent(convertedText.toString());
    return new FormattedText(convertedText.toString(), vtbeText.getType());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected FormattedText convertEmbeddedMedia(FormattedText vtbeText) {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    Matcher matcher = CLASSIC_EMBEDDED_MEDIA_PATTERN.matcher(vtbeText.getText());

    while (matcher.find()) {
      String embeddedMedia = matcher.group(0);

      try {
        String resourceId = matcher.group(3);
        // The path in group 3 selects the resource and group 1 is the anchor target; on failure
        // the object element stays in place.
        Resource resource = StringUtil.contains(embeddedMedia, "bbcswebdav") ? _util.getResource(resourceId) : _util.getPrivateDocResource(_course,
          _rootPrivateDocPath, resourceId);
        // No alternative text is passed for media.
        StringBuilder convertedMediaData = _util.getAnchorTag(matcher.group(1), null, (ResourceFile) resource);

        StringUtil.replace(convertedText, embeddedMedia, _util.unwrapContent(convertedMediaData.toString()));

      } catch (Exception e) {
        String msg = String.format("Failed to convert the Embedded Media %s for Object with Id %s", embeddedMedia, Id.safeGetExternalString(_obj
            .getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.media.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj, UltraConversionRiskClassification.Medium));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  /**
   * Moves classic embedded links, images, audio, video and object media out of each table to just
   * after its closing tag, without converting them. Tables without such content come back
   * unchanged.
   */
  private FormattedText handleEmbeddedContentInTable(FormattedText vtbeText) {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());

    // The matcher runs over a snapshot, while the builder is edited in place and each table is
    // replaced by its text.
    Matcher matcher = TABLE_EMBEDDED_CONTENT_PATTERN.matcher(convertedText.toString());

    while (matcher.find()) {
      String tableData = matcher.group(0);
      StringBuilder convertedTableData = new StringBuilder(tableData);

      // Each move appends to the end, so after the table all moved links come first, then images,
      // audio, video and media.
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_ANCHOR_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_IMAGE_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_AUDIO_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_VIDEO_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_MEDIA_PATTERN, convertedTableData);

      StringUtil.replace(convertedText, tableData, convertedTableData.toString());
    }

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  /**
   * Each match is removed from its place and appended at the end of the builder, which for a table
   * string lies after "</table>". Example: "<table><tr><td>IMG</td></tr></table>" becomes
   * "<table><tr><td></td></tr></table>IMG". The matcher works on a snapshot taken before the
   * edits, so appended copies are not matched again within the same call.
   */
  private StringBuilder moveSpecificEmbeddedContentInTable(Pattern pattern, StringBuilder convertedTableData) {
    Matcher matcher = pattern.matcher(convertedTableData.toString());

    while (matcher.find()) {
      String data = matcher.group(0);

      StringUtil.replace(convertedTableData, data, "");

      // Place any embedded content below the table for Ultra.
      convertedTableData.append(data);
    }

    return convertedTableData;
  }
}
