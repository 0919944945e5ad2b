package blackboard.platform.intl.langpack;

/**
 * Names of the language pack manifest (bb-lp-manifest.xml), which the exporter writes and
 * {@link LanguagePackUtil#readPackageDef} reads.
 */
public interface LanguagePackXmlDef
{
  /**
   * The exporter writes this file name into the pack, and readPackageDef looks for the same name,
   * so both sides must keep using it.
   */
  String MANIFEST_FILE = "bb-lp-manifest.xml";

  String ROOT = "manifest";
  String LANGUAGE_PACK = "languagepack";
  String NAME = "name";
  String LOCALE = "locale";
  String LEFT_TO_RIGHT = "leftToRight";
  String DESCRIPTION = "description";
  String VERSION = "version";
  String BB_VERSION = "bbversion";
  String VENDOR = "vendor";
  /**
   * This has the same text as NAME, so the two are told apart only by the element they sit under.
   */
  String VENDOR_ID = "id";
  String VENDOR_NAME = "name";
  String VENDOR_URL = "url";
  String VENDOR_DESCRIPTION = "description";
  String CALENDAR_TYPE = "calendar_type";
}
