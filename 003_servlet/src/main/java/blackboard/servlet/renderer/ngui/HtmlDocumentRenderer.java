package blackboard.servlet.renderer.ngui;

import blackboard.platform.servlet.HtmlSnippet;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the HTML document around a page's body: the head (title, charset, style sheets, style
 * blocks, viewport) and the opening body tag, then after the body the scripts, script blocks, message
 * tables, html snippets and on-load code, and the closing tags. A flushing page writes the start
 * before its body ({@link #renderStart}) and the end after it ({@link #renderEnd}); otherwise
 * {@link #render} writes all three.
 * Templates: page/htmlDocumentStart.vm and page/htmlDocumentEnd.vm (parameters named like the
 * constructor's; htmlSnippets are split into topHtmlSnippets and bottomHtmlSnippets).
 */
public class HtmlDocumentRenderer extends BaseRenderer
{
  static final String START_TEMPLATE = "page/htmlDocumentStart.vm";
  static final String END_TEMPLATE = "page/htmlDocumentEnd.vm";

  private final String _title;
  private final List<String> _onLoadJsSnippets;
  private final List<String> _onLoadJsSnippetsNotInDWRBatch;
  private final List<String> _onLoadUniqueJsSnippets;
  private final List<String> _jsBlocks;
  private final List<String> _jsResourceBlocks;
  private final List<String> _cssBlocks;
  private final String _bodyHtml;
  private final String _charset;
  private final String _locale;
  private final Map<String, String> _cssFiles;
  private final Map<String, String> _jsFiles;
  private final Map<String, HtmlSnippet> _htmlSnippets;
  private final String _bodyClass;
  private final boolean _outputBodyTags;
  private final String _requestMethod;
  private final String _printCssFile;
  private final boolean _allowScale;

  public HtmlDocumentRenderer(String title, List<String> onLoadJsSnippets, List<String> onLoadJsSnippetsNotInDWRBatch,
                              List<String> onLoadUniqueJsSnippets, List<String> jsBlocks, List<String> jsResourceBlocks,
                              List<String> cssBlocks, String bodyHtml, String charset, String locale,
                              Map<String, String> cssFiles, Map<String, String> jsFiles,
                              Map<String, HtmlSnippet> htmlSnippets, String bodyClass, boolean outputBodyTags,
                              String requestMethod, String printCssFile, boolean allowScale)
  {
    _title = title;
    // Null lists and maps become immutable empty ones, so the templates and snippets() can iterate
    // without null checks. Non-null arguments are kept, not copied, so later changes by the caller
    // show in the output.
    _onLoadJsSnippets = orEmpty(onLoadJsSnippets);
    _onLoadJsSnippetsNotInDWRBatch = orEmpty(onLoadJsSnippetsNotInDWRBatch);
    _onLoadUniqueJsSnippets = orEmpty(onLoadUniqueJsSnippets);
    _jsBlocks = orEmpty(jsBlocks);
    _jsResourceBlocks = orEmpty(jsResourceBlocks);
    _cssBlocks = orEmpty(cssBlocks);
    _bodyHtml = bodyHtml;
    _charset = charset;
    _locale = locale;
    _cssFiles = cssFiles == null ? Collections.<String, String> emptyMap() : cssFiles;
    _jsFiles = jsFiles == null ? Collections.<String, String> emptyMap() : jsFiles;
    _htmlSnippets = htmlSnippets == null ? Collections.<String, HtmlSnippet> emptyMap() : htmlSnippets;
    _bodyClass = bodyClass;
    _outputBodyTags = outputBodyTags;
    _requestMethod = requestMethod;
    _printCssFile = printCssFile;
    _allowScale = allowScale;
  }

  private static List<String> orEmpty(List<String> list)
  {
    return list == null ? Collections.<String> emptyList() : list;
  }

  /**
   * Writes the whole document: start, body, end.
   */
  @Override
  public void render(Writer w) throws IOException
  {
    // Start, body, end is the document order. A page that writes its body itself calls renderStart
    // and renderEnd around it instead. It must not also call render, or the head is written twice.
    renderStart(w);
    // A null body writes nothing between the two halves, and the document is still closed.
    if (_bodyHtml != null)
    {
      w.write(_bodyHtml);
    }
    renderEnd(w);
  }

  /**
   * Writes the document's head and the opening body tag.
   */
  public void renderStart(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(START_TEMPLATE);
    template.setParameter("title", _title);
    template.setParameter("charset", _charset);
    template.setParameter("locale", _locale);
    template.setParameter("cssFiles", _cssFiles);
    template.setParameter("cssBlocks", _cssBlocks);
    template.setParameter("printCssFile", _printCssFile);
    template.setParameter("jsFiles", _jsFiles);
    template.setParameter("jsResourceBlocks", _jsResourceBlocks);
    template.setParameter("bodyClass", _bodyClass);
    template.setParameter("outputBodyTags", _outputBodyTags);
    template.setParameter("allowScale", _allowScale);
    template.setParameter("requestMethod", _requestMethod);
    // Only snippets whose top flag is true go to the start template. The rest go to the end
    // template through bottomHtmlSnippets.
    template.setParameter("topHtmlSnippets", snippets(true));
    template.evaluate(w);
  }

  /**
   * Writes what follows the body: scripts, on-load code, snippets and the closing tags.
   */
  public void renderEnd(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(END_TEMPLATE);
    // jsFiles, jsResourceBlocks and cssBlocks are given to both templates. Which half writes each
    // of them is decided in the templates.
    template.setParameter("jsFiles", _jsFiles);
    template.setParameter("jsBlocks", _jsBlocks);
    template.setParameter("jsResourceBlocks", _jsResourceBlocks);
    template.setParameter("cssBlocks", _cssBlocks);
    template.setParameter("onLoadJsSnippets", _onLoadJsSnippets);
    template.setParameter("onLoadJsSnippetsNotInDWRBatch", _onLoadJsSnippetsNotInDWRBatch);
    template.setParameter("onLoadUniqueJsSnippets", _onLoadUniqueJsSnippets);
    template.setParameter("bottomHtmlSnippets", snippets(false));
    // outputBodyTags and requestMethod reach both halves, so the opening and closing tags can
    // follow the same condition.
    template.setParameter("outputBodyTags", _outputBodyTags);
    template.setParameter("requestMethod", _requestMethod);
    template.evaluate(w);
  }

  private Map<String, String> snippets(boolean top)
  {
    // A LinkedHashMap keeps the iteration order of the caller's map. For example, snippets A
    // (top), B (bottom), C (top) give a top map {A, C} and a bottom map {B}. A new map is built on
    // each call.
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<String, HtmlSnippet> e : _htmlSnippets.entrySet())
    {
      // Null snippets are skipped in both halves, so they never reach a template.
      if (e.getValue() != null && e.getValue().getTop() == top)
      {
        result.put(e.getKey(), e.getValue().getContent());
      }
    }
    return result;
  }
}
