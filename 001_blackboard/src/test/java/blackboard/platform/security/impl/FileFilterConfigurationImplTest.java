/*
 * Checks FileFilterConfiguration answers twice: from the shared instance with the shipped rules,
 * and from an impl built straight from a Properties object. The second test shows how such
 * properties are read. Keys are extensions with a leading dot, and values are ALLOW or deny in any
 * case. deny.all turns unlisted types away, and map. prefixed keys give a MIME type. An unknown
 * value makes the constructor throw.
 */
package blackboard.platform.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.test.PlatformTestSupport;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Upload filter rules: the shipped config/internal/file-filter.properties, and a deny-all set.
 */
class FileFilterConfigurationImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void shippedRulesFilterUnknownAndMarkupTypes()
  {
    FileFilterConfiguration filter = FileFilterConfigurationService.getInstance();

    // Extensions are accepted with or without the dot and in any case, so PDF and .pdf name the
    // same rule.
    assertTrue(filter.isUploadPermittedFileType("PDF"));
    assertFalse(filter.isFilteredFileType(".pdf"));
    assertTrue(filter.isUploadPermittedFileType(".html"));
    assertTrue(filter.isFilteredFileType("html"));
    assertTrue(filter.isFilteredMimeType("text/html"));
    assertTrue(filter.filteredMimeTypes().contains("image/svg+xml"));
    // not listed: uploaded and filtered (filter.all), with the default MIME type
    assertTrue(filter.isUploadPermittedFileType(".xyz"));
    assertTrue(filter.isFilteredFileType(".xyz"));
    assertTrue(filter.isFilteredMimeType(null));
    assertEquals("application/octet-stream", filter.getMappedMimeTypeForFileType("xyz"));
    assertEquals("text/plain", filter.getMappedMimeTypeForMimeType("text/plain"));
  }

  @Test
  void denyAllRefusesUnlistedTypes()
  {
    Properties props = new Properties();
    props.setProperty("deny.all", "true");
    props.setProperty(".txt", "ALLOW");
    props.setProperty(".exe", "deny");
    // The key map..htm is the prefix map. followed by the extension .htm; HTM still finds it
    // because extensions match without regard to case.
    props.setProperty("map..htm", "text/plain");
    FileFilterConfiguration filter = new FileFilterConfigurationImpl(props);

    assertTrue(filter.isUploadPermittedFileType("txt"));
    assertFalse(filter.isUploadPermittedFileType("exe"));
    assertFalse(filter.isUploadPermittedFileType("xyz"));
    assertEquals("text/plain", filter.getMappedMimeTypeForFileType("HTM"));

    // props is changed after the first filter was built, so only the new constructor sees .bat.
    props.setProperty(".bat", "maybe");
    assertThrows(IllegalArgumentException.class, () -> new FileFilterConfigurationImpl(props));
  }
}
