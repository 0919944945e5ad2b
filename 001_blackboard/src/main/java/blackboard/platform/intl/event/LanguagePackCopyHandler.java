package blackboard.platform.intl.event;

import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;

import java.io.IOException;

/**
 * Extension point "blackboard.platform.languagePackCopyHandler": a module that keeps translations of
 * its own copies them when a language pack is copied and deletes them when one is removed.
 */
public interface LanguagePackCopyHandler
{
  /**
   * Copies the module's translations of the source locale to the new target locale.
   */
  void copyLanguagePack(BbLocale sourceLocale, BbLocale targetLocale) throws PersistenceException, IOException;

  /**
   * Deletes the module's translations of the removed locale.
   */
  void deleteLanguagePack(String localeCode) throws PersistenceException, IOException;
}
