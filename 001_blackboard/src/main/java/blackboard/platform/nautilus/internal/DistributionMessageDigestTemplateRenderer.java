package blackboard.platform.nautilus.internal;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.util.resolver.Resolver;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;

/**
 * Responsible for body template rendering of Nautilus notification email distribution digest.
 *
 */
public class DistributionMessageDigestTemplateRenderer
{
  private static final String RESOURCE_KEY_ZERO_SUFFIX = ".zero";
  private static final String RESOURCE_KEY_ONE_SUFFIX = ".one";
  private static final String RESOURCE_KEY_MANY_SUFFIX = ".many";
  private static final String DISCUSSION_SUMMARY_SOURCE = "discussionSummaryGroup";
  private static final String JOURNAL_SUMMARY_SOURCE = "journalSummaryGroup";
  private static final String BLOG_SUMMARY_SOURCE = "blogSummaryGroup";
  private static final String EWS_SUMMARY_SOURCE = "ewsSummaryGroup";
  /**
   * The section map is sorted by position in this array. A type that is not listed gets index -1,
   * so it sorts ahead of all others, and any two unlisted types compare equal.
   */
  private static final String[] SOURCE_TYPE_ORDERING = {"AN", "GB", "CM", "DT", "DF", DISCUSSION_SUMMARY_SOURCE,
    "TE", "UA", "AS", "WK", "SU", "JN", JOURNAL_SUMMARY_SOURCE, "BL", BLOG_SUMMARY_SOURCE, "CO", "CR", "QU",
    EWS_SUMMARY_SOURCE};

  private TemplateFactory _templateFactory;
  private Map<String, SourceSection> _sourceSectionMap;

  public DistributionMessageDigestTemplateRenderer()
  {
    _templateFactory = TemplateFactory.getInstance();
    // Because the comparator equates all unlisted types, a second unlisted type finds the first
    // type's section and its entries are added there.
    _sourceSectionMap = new TreeMap<>(Comparator.comparingInt(type -> ArrayUtils.indexOf(
        SOURCE_TYPE_ORDERING, type)));
  }

  /**
   * Clears digest entries from previous message
   */
  public void startNewMessage()
  {
    // Without this call, entries from the previous recipient's digest would be rendered again in
    // the next one.
    _sourceSectionMap.clear();
  }

  public void addDigestEntry(String sourceType, String sourceName, String body, Resolver resolver)
  {
    SourceSection sourceSection = getSourceSection(sourceType, sourceName);

    sourceSection._digestEntries.add(new DigestEntry(body, resolver));
  }

  public void addUnreadDiscussionsDigestEntry(String sourceName, String resourceKeyPrefix, int unreadCount,
      Resolver resolver)
  {
    addUnreadSummaryDigestEntry(DISCUSSION_SUMMARY_SOURCE, sourceName, resourceKeyPrefix, unreadCount, resolver);
  }

  public void addUnreadBlogsDigestEntry(String sourceName, String resourceKeyPrefix, int unreadCount,
      Resolver resolver)
  {
    addUnreadSummaryDigestEntry(BLOG_SUMMARY_SOURCE, sourceName, resourceKeyPrefix, unreadCount, resolver);
  }

  public void addUnreadJournalsDigestEntry(String sourceName, String resourceKeyPrefix, int unreadCount,
      Resolver resolver)
  {
    addUnreadSummaryDigestEntry(JOURNAL_SUMMARY_SOURCE, sourceName, resourceKeyPrefix, unreadCount, resolver);
  }

  private void addUnreadSummaryDigestEntry(String sourceType, String sourceName, String resourceKeyPrefix,
      int unreadCount, Resolver resolver)
  {
    // Create a generic body using unread count and specified resource key
    String body = getPluralizedResource(resourceKeyPrefix, unreadCount, Integer.toString(unreadCount));
    SourceSection sourceSection = getSourceSection(sourceType, sourceName);

    sourceSection._digestEntries.add(new DigestEntry(body, resolver));
  }

  /**
   * Add digest entry for a single EWS rule with discrete counts of
   * people and rules.
   *
   * @param sourceName    Name of source course.
   * @param resourceKeyPrefix     Prefix of resource key for body of digest entry.
   * @param peopleCount   Number of people in the digest entry.
   * @param ruleName      Name of rule.
   * @param resolver      Resolver for digest entries.
   */
  public void addEwsRuleDigestEntry(String sourceName, String resourceKeyPrefix, int peopleCount,
      String ruleName, Resolver resolver)
  {
    // Here the rule name is argument 0 and the people count is argument 1, so the bundle strings
    // must use that order.
    String body = getPluralizedResource(resourceKeyPrefix, peopleCount, ruleName, Integer.toString(peopleCount));
    SourceSection sourceSection = getSourceSection(EWS_SUMMARY_SOURCE, sourceName);

    sourceSection._digestEntries.add(new DigestEntry(body, resolver));
  }

  /**
   * Gets a pluralized version of the message specified
   * by the given resource key. Note that count checks
   * are for 0, 1 or more, corresponding to the only changing
   * counts of interest.
   *
   * @param resourceKeyPrefix     Resource key to base pluralization of.
   * @param count                 Count.
   * @param args                  Additional arguments in resource.
   * @return message for count with given resource key base.
   */
  private String getPluralizedResource(String resourceKeyPrefix, int count, String... args)
  {
    BbResourceBundle bundle = LocalizationUtil.getBundle("nautilus_messages");
    String resourceKeySuffix;

    // Negative counts fall through to the ".many" suffix.
    if(count == 0)
    {
      resourceKeySuffix = RESOURCE_KEY_ZERO_SUFFIX;
    }
    else if(count == 1)
    {
      resourceKeySuffix = RESOURCE_KEY_ONE_SUFFIX;
    }
    else
    {
      resourceKeySuffix = RESOURCE_KEY_MANY_SUFFIX;
    }

    return bundle.getString(resourceKeyPrefix + resourceKeySuffix, args);
  }

  /**
   * Gets the source section with the given properties,
   * creating it if necessary.
   *
   * @param sourceType The type of source for the notification, provided by the data to be rendered.
   * @param sourceName User-friendly name of source, injected into resolver.
   * @return the source section.
   */
  private SourceSection getSourceSection(String sourceType, String sourceName)
  {
    SourceSection sourceSection = _sourceSectionMap.get(sourceType);

    if(sourceSection == null)
    {
      // Only the first sourceName seen for a type is kept; later entries of the same type reuse
      // that section's name.
      sourceSection = new SourceSection(sourceName);
      _sourceSectionMap.put(sourceType, sourceSection);
    }

    return sourceSection;
  }

  /**
   * Renders the current message's digest with all available digest
   * entries. Note that this method does not clear the message state.
   *
   * @return the rendered digest message.
   */
  public String renderCurrentMessage()
  {
    // Load wrapper template
    Template emailTemplate = _templateFactory.loadTemplate("notification/digestBodyTemplate.vm");

    // Use template definition for source section stores.
    emailTemplate.setParameter("sourceSectionMap", _sourceSectionMap);

    // Render message
    StringWriter writer = new StringWriter();
    emailTemplate.evaluate(writer);

    return writer.toString();
  }

  /**
   * Digest section per source type.
   *
   */
  public static class SourceSection
  {
    private String _name;
    private List<DigestEntry> _digestEntries;

    /**
     * Constructor to assign and get constants.
     *
     * @param name          Name of source.
     */
    SourceSection(String name)
    {
      _name = name;
      _digestEntries = new ArrayList<>();
    }

    public String getName()
    {
      return _name;
    }

    public List<DigestEntry> getDigestEntries()
    {
      // Entries are sorted in place on every call, by course id as a string; a null course id
      // would throw here.
      _digestEntries.sort(Comparator.comparing(entry -> entry._courseId));
      return _digestEntries;
    }

  }

  /**
   * Inner class to hold information about a single digest notification entry.
   *
   */
  public static class DigestEntry
  {
    private String _body;
    private String _courseId;
    private String _courseNameAndId;

    /**
     * Constructor to assign and get constants.
     *
     * @param body          The formatted message body (may contain HTML and resource macros).
     * @param resolver      The macro-resolver to use.
     */
    DigestEntry(String body, Resolver resolver)
    {
      _body = body;
      // Resolve course name and id to be used as section header, with course id used to sort entries per section
      _courseId = resolveCourseId(resolver);
      _courseNameAndId = resolveCourseNameAndId(resolver);
    }

    public String getBody()
    {
      return _body;
    }

    public String getCourseNameAndId()
    {
      return _courseNameAndId;
    }
  }

  /**
   * Retrieves the course name and ID, used as a unique header for digest messages.
   *
   * @param resolver - An object used to guide the resolving of values from the message.<br>
   *                 resolver - The resolver where we populate the course name and course ID
   * @return the course name and id string for the given resolver.
   */
  private static String resolveCourseNameAndId(Resolver resolver)
  {
    String courseHeaderResource =
        LocalizationUtil.getBundleString("nautilus_messages", "nautilus.email.distributor.courseNameAndId");

    return resolver.resolve(courseHeaderResource);
  }

  /**
   * Resolves the course ID only, used to sort digest entries within each group by course ID.
   *
   * @param resolver - An object used to guide the resolving of values from the message.<br>
   *                 resolver - The resolver where we populate the course name and course ID.
   * @return the course ID string for the given resolver.
   */
  private static String resolveCourseId(Resolver resolver)
  {
    return resolver.resolve("@X@nautilus.course_id@X@");
  }
}
