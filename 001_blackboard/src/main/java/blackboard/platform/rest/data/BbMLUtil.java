package blackboard.platform.rest.data;

import blackboard.base.FormattedText;
import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.manager.UltraFileUsageManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class BbMLUtil {

    public static final String BBML_METADATA_CONTAINER = "<!-- %s -->";
    public static final String BBML_ID_ATTRIBUTE = "data-bbid";
    public static final String BBML_DATA_BBFILE_ATTRIBUTE = "data-bbfile";
    public static final String BBML_DATA_BBTYPE_ATTRIBUTE = "data-bbtype";
    public static final String BBML_DATA_BBTYPE_VALUE_ATTACHMENT = "attachment";

    /**
     * Get a {@link BbMLMetadata} from some BbML.
     * 
     * @param content
     * @return {@link BbMLMetadata} if the the metadata is present within the given BbML; otherwise, returns null.
     */
    public static BbMLMetadata getBbMLMetadata(String content) {
        BbMLMetadata bbMLMetadata = null;
        if (StringUtil.notEmpty(content)) {
            Document document = Jsoup.parse(content);
            Comment metadataNode = getBbMLMetadataNode(document);
            if (null != metadataNode) {
                try {
                    // Metadata that does not parse as JSON yields null, so the content is treated
                    // as plain HTML.
                    bbMLMetadata = BbMLMetadata.fromJSON(metadataNode.getData());
                } catch (IOException e) {
                    // If the metadata is bad, we have to revert to treating it as generic HTML content.
                }
            }
        }

        return bbMLMetadata;
    }

    /**
     * Checks whether this utility will successfully get a {@link BbMLMetadata} from some BbML.
     * 
     * @param content
     * @return true if the metadata is present within the given BbML; otherwise, false.
     */
    public static boolean containsBbMLMetadata(String content) {
        final BbMLMetadata metadata = BbMLUtil.getBbMLMetadata(content);
        return null != metadata;
    }

    /**
     * Adds a {@link BbMLMetadata} to some BbML if the metadata is not already present.
     * 
     * @param content
     * @param metadata
     * @return {@link StringBuilder} containing the BbML <em>with metadata</em>.
     */
    public static StringBuilder addBbMLMetadataIfMissing(String content, BbMLMetadata metadata) {
        StringBuilder contentWithBbMLMetadata = new StringBuilder();

        // Content is left unchanged when it is empty, already starts with parsable metadata, or
        // the metadata is empty.
        if (StringUtil.isEmpty(content) || containsBbMLMetadata(content) || BbMLMetadata.isEmpty(metadata)) {
            contentWithBbMLMetadata.append(content);
        } else {
            try {
                // The metadata goes in front as an HTML comment, so it becomes the document's
                // first node where getBbMLMetadataNode looks for it.
                contentWithBbMLMetadata.append(String.format(BbMLUtil.BBML_METADATA_CONTAINER, metadata.toJSON()))
                                       .append(content);
            } catch (JsonProcessingException e) {
                // Since BbMLMetadata isn't complicated, this exception should never be thrown.
                contentWithBbMLMetadata.append(content);
            }
        }

        return contentWithBbMLMetadata;
    }

    /**
     * Converts a {@link FormattedText} instance to BlackboardML.
     * 
     * @param originalFormattedText
     * @return The provided {@link FormattedText} source if it was already {@link FormattedText.Type#HTML} and there
     *         would be no changes to the content as a result of conversion to BlackboardML. A new
     *         {@link FormattedText} otherwise.
     */
    public static FormattedText convertToPureBbML(final FormattedText originalFormattedText) {
        FormattedText newFormattedText = originalFormattedText;

        if (StringUtil.notEmpty(originalFormattedText)) {
            final String originalText = originalFormattedText.getText();
            String newText = handleTextAsPureBlackboardMarkup(originalText, false);

            // Pretty printing is on here, so a whitespace-only reformat also counts as a change
            // and produces a new HTML FormattedText.
            if (!StringUtil.isEqual(originalText, newText)
                    || !originalFormattedText.getType().equals(FormattedText.Type.HTML)) {
                newFormattedText = new FormattedText(newText, FormattedText.Type.HTML);
            }
        }

        return newFormattedText;
    }

    /**
     * 
     * @param rawText
     * @param validateOnly
     * @return NULL if the {@code validateOnly} flag was set to TRUE and the given text was in-fact valid; the 'safer' version of the given text when validateOnly is false.
     * @throws IllegalArgumentException if the given text contains invalid or malicious html/javascript when the {@code validateOnly} flag is true.
     */
    public static String handleTextAsPureBlackboardMarkup(String rawText, boolean validateOnly) {
        return handleTextAsPureBlackboardMarkup(rawText, validateOnly, true);
    }

    /**
     * 
     * @param rawText
     * @param validateOnly
     * @param prettyPrint
     * @return NULL if the {@code validateOnly} flag was set to TRUE and the given text was in-fact valid; the 'safer' version of the given text when validateOnly is false.
     * @throws IllegalArgumentException if the given text contains invalid or malicious html/javascript when the {@code validateOnly} flag is true.
     */
    public static String handleTextAsPureBlackboardMarkup(String rawText, boolean validateOnly, boolean prettyPrint) {
        if (StringUtil.isEmpty(rawText)) {
            return rawText;
        }

        final String safe = rawText;
        // Extends the tag/attribute whitelist so that any attribute whose name ends in "href" or
        // "src" (including data-mce-href and data-mce-src) is also rejected when its value is a
        // javascript: or vbscript: URL.
        final Whitelist wl = new Whitelist() {
            @Override
            protected boolean isSafeAttribute(String tagName, Element el, Attribute attr) {
                final String key = attr.getKey().toLowerCase(Locale.ROOT);
                return super.isSafeAttribute(tagName, el, attr)
                        && !((key.endsWith("href") || key.endsWith("src")) && isScriptUrl(attr.getValue()));
            }
        };
        wl.addTags(WHITELIST.keySet().toArray(new String[0]));
        // Tags with an empty attribute list are only registered as tags. Whitelist.addAttributes
        // rejects an empty attribute array, so those entries must be skipped here.
        for (final Map.Entry<String, String[]> cfg : WHITELIST.entrySet()) {
            if (cfg.getValue().length > 0) {
                wl.addAttributes(cfg.getKey(), cfg.getValue());
            }
        }

        final Cleaner bbmlCleaner = new Cleaner(wl);
        final Document document = Jsoup.parse(safe);
        final Document.OutputSettings settings = document.outputSettings().prettyPrint(prettyPrint);

        String safer = null;
        // In validate mode a valid input returns null. The cleaned text is built only to go into
        // the exception message.
        if (validateOnly) {
            if (!bbmlCleaner.isValid(document)) {
                safer = Jsoup.clean(safe, "", wl, settings);
                throw new IllegalArgumentException("Invalid Blackboard Markup found in " + safe + ":::Safer:::" + safer);
            }
        } else {
            safer = Jsoup.clean(safe, "", wl, settings);
            // Cleaning keeps only whitelisted elements and text, so the leading metadata comment
            // is dropped. It is re-read from the uncleaned document and prepended so the result
            // still carries its metadata.
            final Comment metadataNode = getBbMLMetadataNode(document);
            if (null != metadataNode) {
                safer = metadataNode.toString() + safer;
            }
        }

        return safer;
    }

    /**
     * This system helps determine which of the files referenced in {@code bbml} are no longer referenced in
     * {@code updateBbml}. The use case for this method is mainly referencing the files that might need to be deleted.
     * 
     * @param bbml
     * @param updateBbml
     * @return returns an empty list if {@code bbml} input is empty/null or the list of {@link BbMLFilePart} that no
     *         longer exist in {@code updateBbml}.
     */
    public static List<BbMLFilePart> getUnreferencedFileParts(String bbml, String updateBbml) {
        final List<BbMLFilePart> oldBbmlFileParts = parseBbmlForFileParts(bbml);

        if (CollectionUtils.notEmpty(oldBbmlFileParts)) {
            final List<BbMLFilePart> updatedBbmlFileParts = parseBbmlForFileParts(updateBbml);

            // If the updated markup references no files, every old file part counts as
            // unreferenced.
            if (CollectionUtils.isEmpty(updatedBbmlFileParts)) {
                return oldBbmlFileParts;
            }

            final List<BbMLFilePart> removeFilePartsList = new ArrayList<BbMLFilePart>(oldBbmlFileParts);

            // Parts are matched by the raw text of their file reference. Null entries never match
            // and stay in the result.
            for (final BbMLFilePart bbMLFilePart : oldBbmlFileParts) {
                if (bbMLFilePart != null) {
                    final String fileRef = bbMLFilePart.getFileReference().getRawText();
                    for (final BbMLFilePart newBbbMLFilePart : updatedBbmlFileParts) {
                        if (newBbbMLFilePart != null &&
                                StringUtil.isEqual(fileRef, newBbbMLFilePart.getFileReference().getRawText())) {
                            removeFilePartsList.remove(bbMLFilePart);
                            break;
                        }
                    }
                }
            }

            return removeFilePartsList;
        }

        return oldBbmlFileParts;
    }

    private static Collection<BbMLFilePart> parseHtmlForFileParts(String html) {
        final List<BbMLFilePart> result = new LinkedList<BbMLFilePart>();

        if (StringUtil.isEmpty(html)) {
            return result;
        }

        final Document document = Jsoup.parse(html);
        document.outputSettings().syntax(Document.OutputSettings.Syntax.html);

        // Breadth-first walk over the body looking for file anchors
        final List<Element> open = new LinkedList<Element>();
        open.add(document.body());
        while (!open.isEmpty()) {
            final Element node = open.remove(0);
            if ("a".equals(node.nodeName())) {
                final String bbfile = node.attr(BBML_DATA_BBFILE_ATTRIBUTE);
                final String bbtype = node.attr(BBML_DATA_BBTYPE_ATTRIBUTE);
                // An anchor counts when it has data-bbfile and its data-bbtype is either absent or
                // "attachment".
                if (StringUtil.notEmpty(bbfile) && (StringUtil.isEmpty(bbtype) || BBML_DATA_BBTYPE_VALUE_ATTACHMENT.equals(bbtype))) {
                    try {
                        result.add(new BbMLFilePart(node));
                    } catch (IOException e) {
                        // A part that fails to parse is logged and skipped, and the walk
                        // continues.
                        LogServiceFactory.getInstance().logError("Failed to parse BbMLFilePart", e);
                    }
                }
            }
            open.addAll(node.children());
        }

        return result;
    }

    private static List<BbMLFilePart> parseBbmlForFileParts(String bbml) {
        final List<BbMLFilePart> bbmlFileParts = new ArrayList<BbMLFilePart>();

        // Combines standalone file parts with file anchors embedded in the HTML of text parts.
        if (StringUtil.notEmpty(bbml)) {
            final BbMLStructure structure = new BbMLStructure(bbml);
            final List<BbMLPart> parts = structure.getParts();
            if (CollectionUtils.notEmpty(parts)) {
                for (final BbMLPart part : parts) {
                    if (part instanceof BbMLFilePart) {
                        bbmlFileParts.add((BbMLFilePart) part);
                    } else if (part instanceof BbMLTextPart) {
                        final BbMLTextPart textPart = (BbMLTextPart) part;
                        final RawText rawText = textPart.getBody();
                        if (null != rawText) {
                            final String body = rawText.getRawText();
                            if (StringUtil.notEmpty(body)) {
                                bbmlFileParts.addAll(parseHtmlForFileParts(body));
                            }
                        }
                    }
                }
            }
        }

        return bbmlFileParts;
    }

    private static boolean isScriptUrl(final String url) {
        // Whitespace and control characters are removed before the scheme check, so "
        // Java\nScript:x" becomes "javascript:x" and is still caught.
        final String value = url.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(Locale.ROOT);
        return value.startsWith("javascript:") || value.startsWith("vbscript:");
    }

    protected static Comment getBbMLMetadataNode(Document doc) {
        if (null == doc || doc.childNodeSize() <= 0) {
            return null;
        }

        // Only the very first node of the document is considered. Any leading comment is returned,
        // even one that is not metadata, and a comment anywhere later is ignored.
        final Node metadataNode = doc.childNode(0);
        if (metadataNode instanceof Comment) {
            return (Comment) metadataNode;
        }

        return null;
    }

    public static String signBbMLUrls(final String bbmlText, final User user)
            throws IOException, BbSecurityException {
        return signBbMLUrls(bbmlText, user, true);
    }

    public static String signBbMLUrls(final String bbmlText,
                                      final User user,
                                      boolean localOnly)
            throws IOException, BbSecurityException {
        final BbMLUtil.SignUrlParameters fileUrls = new BbMLUtil.SignUrlParameters(user);
        BbMLUtil.getBbMLFilePartsFromBbmlText(bbmlText, child -> detectAndAddFileBbmlReference(child, localOnly, fileUrls));

        // The rewrite is done on the raw text, not on a re-serialized document, so everything
        // except the matched URLs stays exactly as given.
        return StringUtils.replaceEach(bbmlText, fileUrls.getOriginalStrings(), fileUrls.getReplacementStrings());
    }

    private static void detectAndAddFileBbmlReference(final Element child,
                                                      final boolean localOnly,
                                                      final BbMLUtil.UrlConversionParameters fileUrls) throws BbSecurityException {
        final String nodeName = child.nodeName();
        if ("img".equals(nodeName) || "source".equals(nodeName)) {
            addBbMLFileReference(child.attr("src"), localOnly, fileUrls);
        } else if ("a".equals(nodeName)) {
            addBbMLFileReference(child.attr("href"), localOnly, fileUrls);
        }
    }

    private static String safeGetServerName() {
        try {
            // Outside a request any link in this chain can be null; the empty server name is then
            // passed to UrlUtil.isLocal.
            return ContextManagerFactory.getInstance().getContext().getRequest().getServerName();
        } catch (NullPointerException npe) {
            return "";
        }
    }

    private static void addBbMLFileReference(final String src,
                                             final boolean localOnly,
                                             final BbMLUtil.UrlConversionParameters fileUrls) throws BbSecurityException {
        // With localOnly, only URLs that UrlUtil.isLocal accepts for the current request's server
        // name are converted. Others are left as they are.
        if (!localOnly || UrlUtil.isLocal(safeGetServerName(), src)) {
            fileUrls.add(src);
        }
    }

    public static String unsignBbMLUrls(final String bbmlText)
            throws IOException, BbSecurityException {
        return unsignBbMLUrls(bbmlText, true);
    }

    public static String unsignBbMLUrls(final String bbmlText,
                                        boolean localOnly)
            throws IOException, BbSecurityException {
        final BbMLUtil.UnsignUrlParameters fileUrls = new BbMLUtil.UnsignUrlParameters();
        BbMLUtil.getBbMLFilePartsFromBbmlText(bbmlText, child -> detectAndAddFileBbmlReference(child, localOnly, fileUrls));

        return StringUtils.replaceEach(bbmlText, fileUrls.getOriginalStrings(), fileUrls.getReplacementStrings());
    }

    /**
     * Extract the BbMLFileParts from some text of BbML.
     * 
     * @param bbmlText
     * @return Never {@code null}. An empty List is returned if there are no BbMLFileParts in the given BbML.
     * @throws IOException - When there is I/O related exception occurred
     */
    public static List<BbMLFilePart> getBbMLFilePartsFromBbmlText(final String bbmlText) throws IOException {
        return getBbMLFilePartsFromBbmlTextHelper(bbmlText);
    }

    private static List<BbMLFilePart> getBbMLFilePartsFromBbmlTextHelper(final String bbmlText) throws IOException {
        final List<BbMLFilePart> fileParts = new ArrayList<BbMLFilePart>();
        try {
            getBbMLFilePartsFromBbmlText(bbmlText, child -> {
                // Only anchors matched by the "a[href]" selector are seen, so a data-bbfile anchor
                // without href is not returned here. Unlike parseHtmlForFileParts, data-bbtype is
                // not checked. An IOException from BbMLFilePart propagates to the caller.
                if ("a".equals(child.nodeName()) && StringUtil.notEmpty(child.attr("data-bbfile"))) {
                    final BbMLFilePart fp = new BbMLFilePart(child);
                    fileParts.add(fp);
                }
            });
        } catch (final BbSecurityException e) {
            // This should never occur. Cleaning up as best we can just in case.
            fileParts.clear();
            LogServiceFactory.getInstance().logError("Exception occurred during BbML File Part parsing.", e);
        }

        return fileParts;
    }

    private static void getBbMLFilePartsFromBbmlText(final String bbmlText, final BbMLFunction<Element> op)
            throws IOException, BbSecurityException {
        if (bbmlText == null) {
            return;
        }

        final Document document = Jsoup.parse(bbmlText);
        if (document == null) {
            return;
        }

        // Only links and media sources can hold file URLs; each matching element is passed to op
        // in document order.
        final Elements elements = document.select("a[href],img[src],source[src]");
        for (final Element element : elements) {
            op.apply(element);
        }
    }

    /**
     * Collects the distinct URLs found in BbML and their converted forms, kept as two parallel
     * lists for a single replaceEach pass.
     */
    private static abstract class UrlConversionParameters {
        private ArrayList<String> _originalStrings = new ArrayList<String>();
        private ArrayList<String> _replacementStrings = new ArrayList<String>();

        public void add(final String stringToReplace) throws BbSecurityException {
            // Each URL is converted once. The original and replacement lists stay index-aligned
            // for StringUtils.replaceEach.
            if (_originalStrings.contains(stringToReplace)) {
                return;
            }

            final String replacement = getReplacement(stringToReplace);
            _originalStrings.add(stringToReplace);
            _replacementStrings.add(replacement);
            // The selected attribute value is the decoded URL, but in the raw text an '&' appears
            // as "&amp;". The escaped form is registered too, with an escaped replacement, so
            // "a?x=1&amp;y=2" in the markup is also rewritten.
            final String escaped = stringToReplace.replace("&", "&amp;");
            if (!escaped.equals(stringToReplace) && !_originalStrings.contains(escaped)) {
                _originalStrings.add(escaped);
                _replacementStrings.add(replacement.replace("&", "&amp;"));
            }
        }

        protected abstract String getReplacement(final String stringToReplace) throws BbSecurityException;

        public String [] getOriginalStrings() {
            return _originalStrings.toArray(new String [_originalStrings.size()]);
        }

        public String [] getReplacementStrings() {
            return _replacementStrings.toArray(new String [_replacementStrings.size()]);
        }
    }

    private static class UnsignUrlParameters extends UrlConversionParameters {
        @Override
        protected String getReplacement(final String stringToReplace) {
            // Maps a signed URL back to its unsigned form; no user is needed.
            return UltraFileUsageManagerFactory.getInstance().unsignUrl(stringToReplace);
        }
    }

    private static class SignUrlParameters extends UrlConversionParameters {
        final User _user;

        public SignUrlParameters(final User user) {
            _user = user;
        }

        @Override
        protected String getReplacement(final String stringToReplace) throws BbSecurityException {
            // Signs the URL for the user given at construction.
            return UltraFileUsageManagerFactory.getInstance().signUrl(stringToReplace, _user);
        }
    }

    private interface BbMLFunction<T> {
        void apply(T element) throws IOException, BbSecurityException;
    }

    /**
     * Tags allowed in pure Blackboard markup, each mapped to the attributes it may keep. An empty
     * array allows the tag with no attributes.
     */
    public final static Map<String, String[]> WHITELIST = ImmutableMap.<String, String[]>builder()
            .put("a", new String[] { BBML_DATA_BBFILE_ATTRIBUTE, BBML_DATA_BBTYPE_ATTRIBUTE, BBML_ID_ATTRIBUTE,
                                     "data-mce-href", "href", "rel" })
            .put("br", new String[] { "data-mce-bogus" })
            .put("del", new String[] { })
            .put("div", new String[] { BBML_ID_ATTRIBUTE })
            .put("em", new String[] { })
            .put("h4", new String[] { })
            .put("h5", new String[] { })
            .put("h6", new String[] { })
            .put("img", new String[] { "align", "alt", "class", "data-mathml", "data-mce-src", "src",
                                       "title", BBML_DATA_BBFILE_ATTRIBUTE, BBML_DATA_BBTYPE_ATTRIBUTE })
            .put("li", new String[] { })
            .put("ol", new String[] { "data-mce-style", "style" })
            .put("p", new String[] { })
            .put("span", new String[] { "data-mce-style", "data-mce-bogus", "style" })
            .put("strong", new String[] { })
            .put("sub", new String[] { })
            .put("sup", new String[] { })
            .put("ul", new String[] { "data-mce-style", "style" })
            .build();
}
