package blackboard.servlet.renderer.ngui;

/**
 * A page tag that takes the renderers of its standard parts (breadcrumb bar, header, receipt) from
 * nested tags.
 */
public interface BasePageComponentRendererDelegate
{
  /**
   * Each setter hands over the renderer of one standard part from the nested tag that built it.
   */
  void setBreadcrumbBarRenderer(BreadcrumbBarRenderer breadcrumbBarRenderer);

  void setPageHeaderRenderer(PageHeaderRenderer pageHeaderRenderer);

  void setInlineReceiptRenderer(InlineReceiptRenderer inlineReceiptRenderer);
}
