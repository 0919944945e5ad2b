/*
 * Maps table-of-contents label strings to enum constants. Each constant carries a list of exact
 * content handler handles, a list of handle prefixes and a supportsBbPage flag.
 * getLabelEnumByLabel resolves a label without regard to case and falls back to INVALID_TOC, and
 * toString returns the label string.
 */
package blackboard.util;

import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum LabelEnum
{
  ULTRA_COURSE_TOC_INTERACTIVE_TOOL_LABEL(
    "INTERACTIVE",
    Arrays.asList(
      ContentHandlerInfo.Folder.getHandle(),
      ContentHandlerInfo.DiscussionBoard.getHandle()),
    Collections.emptyList(),
    false
  ),
  /**
   * ROOT is the only constant with a prefix entry and the only one whose flag is true;
   * "resource/x-bb-bltiplacement" sits in both its exact list and its prefix list.
   */
  ULTRA_COURSE_TOC_ROOT_LABEL(
    "ROOT",
    Arrays.asList(
      "resource/x-bb-bltiplacement",
      ContentHandlerInfo.BasicLTI.getHandle(),
      ContentHandlerInfo.Blog.getHandle(),
      ContentHandlerInfo.ContentFile.getHandle(),
      ContentHandlerInfo.CourseLink.getHandle(),
      ContentHandlerInfo.ExternalLink.getHandle(),
      ContentHandlerInfo.Folder.getHandle(),
      ContentHandlerInfo.Journal.getHandle(),
      ContentHandlerInfo.LearningUnit.getHandle(),
      ContentHandlerInfo.Test.getHandle(),
      ContentHandlerInfo.RusticiScorm.getHandle(),
      ContentHandlerInfo.UltraAssignment.getHandle(),
      "resource/x-bbgs-partner-cloud"),
    Collections.singletonList("resource/x-bb-bltiplacement"),
    true
  ),
  ULTRA_COURSE_TOC_INDIRECT_LABEL(
    "INDIRECT",
    Collections.singletonList(ContentHandlerInfo.DiscussionBoard.getHandle()),
    Collections.emptyList(),
    false
  ),
  /**
   * With both lists empty, this fallback supports no content handler.
   */
  INVALID_TOC(
    "INVALID_TOC",
    Collections.emptyList(),
    Collections.emptyList(),
    false);

  private String _label;
  private List<String> _supportedContentHandlers;
  private List<String> _supportedPrefixContentHandlers;
  private boolean _supportsBbPage;

  /**
   * The lists are stored as given. Arrays.asList is fixed-size and the Collections lists are
   * immutable, so callers of the getters cannot add entries.
   */
  private LabelEnum(
      String label,
      List<String> supportedContentHandlers,
      List<String> supportedPrefixContentHandlers,
      boolean supportsBbPage)
  {
    _label = label;
    _supportedContentHandlers = supportedContentHandlers;
    _supportedPrefixContentHandlers = supportedPrefixContentHandlers;
    _supportsBbPage = supportsBbPage;
  }

  public String getLabel()
  {
    return _label;
  }

  // Return the list of TOC Content Handlers that are supported by this label
  public List<String> getSupportedContentHandlers()
  {
    return _supportedContentHandlers;
  }

  // Return the list of TOC Content Handler prefixes that are supported by this label
  public List<String> getSupportedPrefixContentHandlers()
  {
    return _supportedPrefixContentHandlers;
  }

  public boolean supportsBbPage()
  {
    return _supportsBbPage;
  }

  @Override
  public String toString()
  {
    return _label;
  }

  // Return a LabelEnum by passing in the label name
  public static LabelEnum getLabelEnumByLabel(String label)
  {
    // Checked before toUpperCase, so a null label returns the fallback instead of throwing.
    if (null == label) return INVALID_TOC;
    // Upper-casing makes matching case-insensitive, so "root" and "Root" both return
    // ULTRA_COURSE_TOC_ROOT_LABEL; any other text, including empty, returns INVALID_TOC.
    switch (label.toUpperCase())
    {
      case "INTERACTIVE":
        return ULTRA_COURSE_TOC_INTERACTIVE_TOOL_LABEL;
      case "ROOT":
        return ULTRA_COURSE_TOC_ROOT_LABEL;
      case "INDIRECT":
        return ULTRA_COURSE_TOC_INDIRECT_LABEL;
      default:
        return INVALID_TOC;
    }
  }
}
