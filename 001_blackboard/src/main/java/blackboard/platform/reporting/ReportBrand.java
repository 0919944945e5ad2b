/*
 * An immutable holder for the header and footer image addresses and their alternative texts. Every
 * field is final and set only by the constructor.
 */
package blackboard.platform.reporting;

/**
 * Header and footer images (with their alternative texts) that brand a report.
 */
public class ReportBrand
{
  private final String _headerImageURI;
  private final String _headerAltText;
  private final String _footerImageURI;
  private final String _footerAltText;

  /**
   * No value is checked, so any of the four may be null.
   */
  public ReportBrand(String headerImageURI, String headerAltText, String footerImageURI, String footerAltText)
  {
    _headerImageURI = headerImageURI;
    _headerAltText = headerAltText;
    _footerImageURI = footerImageURI;
    _footerAltText = footerAltText;
  }

  public String getHeaderImageURI()
  {
    return _headerImageURI;
  }

  public String getHeaderAltText()
  {
    return _headerAltText;
  }

  public String getFooterImageURI()
  {
    return _footerImageURI;
  }

  public String getFooterAltText()
  {
    return _footerAltText;
  }
}
