package blackboard.util;

import blackboard.base.NestedRuntimeException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManager;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.navigation.Tab;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.CacheKey;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.portal.view.FramesetUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class UrlUtil {
    /** Http protocol */
    public static final String HTTP_PROTOCOL = "http";

    /** Https protocol */
    public static final String HTTPS_PROTOCOL = "https";

    /** Mailto protocol */
    public static final String MAILTO_PROTOCOL = "mailto";

    /** Javascript protocol */
    public static final String JAVASCRIPT_PROTOCOL = "javascript";

    /** The default HTTP port number **/
    public static final int HTTP_PORT_DEFAULT = 80;

    /** The default HTTPS port number **/
    public static final int HTTPS_PORT_DEFAULT = 443;
    
    /** The session variable key to pass the last location on the client-side app frame set to the content **/
    private static final String SESSION_IND_LOC_KEY = "system.toc.location";

    /** Session replacement token for URLs **/
    private static final String SESSION_TOKEN = "@@/";

    /**
     * Matches three or more leading slashes. isLocal rejects host-less URLs that match, so "///x"
     * is not accepted as local while "/x" is.
     */
    private static final Pattern INVALID_SLASHES_PATTERN = Pattern.compile("^\\/\\/\\/+");

	public static final String PROTOCOL_SEPARATOR = "://";

    public static final String FRAGMENT_SEPARATOR = "#";

    /**
     * Prefixed to a relative course path so the guest login page receives the course location in
     * new_loc. The path is prepended as is, without encoding.
     */
    private static final String ULTRA_GUEST_PATH_FRAGMENT = "webapps/login?action=guest_login&new_loc=";

	/**
     * Return a map of the url parameter names to lists of their values.
     * 
     * @param req The request to get parameters from the request URL.
     * @return The table of parameter values indexed by their name.
     */
    public static Map<String, List<String>> getParameterMapping(HttpServletRequest req)
    {
        // Only the raw query string is parsed, so parameters sent in a form body are not included.
        return getParameterMapping(req.getQueryString());
    }

    /**
     * Return a map of the url parameter names to lists of their values.
     * 
     * @param urlPath path and query string values of the URL
     * @return The table of parameter values indexed by their name.
     */
    public static Map<String, List<String>> getParameterMapping(String urlPath)
    {
        // Null and empty input both give an empty, mutable table.
        if (StringUtil.isEmpty(urlPath))
        {
            return new Hashtable<String, List<String>>();
        }

        // The fragment is dropped first, so "a=1#x=2" yields only a=1.
        urlPath = removeFragment(urlPath);

        // Splits on both '&' and '?', so a full URL or a bare query string can be passed. A token
        // without '=', such as the path before '?', is skipped at the next check. Empty tokens
        // never appear because StringTokenizer drops them.
        StringTokenizer tkn = new StringTokenizer(urlPath, "&?", false);
        Map<String, List<String>> table = new Hashtable<String, List<String>>();

        while (tkn.hasMoreElements())
        {
            String value = (String) tkn.nextElement();
            // Only the first '=' separates name from value, so "k=a=b" maps k to "a=b".
            int pos = value.indexOf("=");
            if (pos < 0)
            {
                // Valueless flags such as "?debug&x=1" are dropped entirely, not mapped to "".
                continue;
            }
            String label = URLUTF8Encoder.decode(value.substring(0, pos));
            value = URLUTF8Encoder.decode(value.substring(pos + 1));

            // Repeated names keep every value in order of appearance. For example, "a=1&a=2" gives
            // a -> [1, 2], and callers that want one value take the last.
            if (table.containsKey(label))
            {
                List<String> params = table.get(label);
                params.add(value);
            }
            else
            {
                // The value lists are mutable, and normalizeUrl sorts them in place. Callers may
                // also append to them.
                List<String> newParams = new Vector<String>();
                newParams.add(value);
                table.put(label, newParams);
            }
        }
        return table;
    }

    /**
     * Converts a url encoded parameters string into a Map.
     * Does not handle duplicate values.
     * 
     * @param params
     * @return A map of parameter name to value.
     */
    public static Map<String, String> toParamMap(String params)
    {
        // Later duplicates overwrite earlier ones, so "a=1&a=2" gives a -> "2". A part with no '='
        // maps to "". An empty part, as in "a=1&&b=2", maps "" to "".
        Map<String, String> result = new HashMap<>();
        if (StringUtil.isEmpty(params))
        {
            return result;
        }
        
        String parts[] = params.split("&");
        for (String part : parts)
        {
            // The limit of 2 keeps any further '=' inside the value.
            String keyValue[] = part.split("=", 2);
            result.put(URLUTF8Encoder.decode(keyValue[0]),
                       keyValue.length > 1 ? URLUTF8Encoder.decode(keyValue[1]) : "");
        }
        return result;
    }
    /**
     * Constructs a query string from the map passed in.  Works with maps created by calling getParameterMapping.
     *  
     * @param params The mapping to turn into a query string.
     * @return The query string representation of the params array.
     */
    public static String getQueryString(Map<String, ?> params)
    {
        // Accepts values that are a String, a String[] or a List of Strings, which covers the
        // shape produced by getParameterMapping. Values of any other type are skipped.
        StringBuilder query = new StringBuilder();

        // The separator stays empty until a pair is written, so the result never starts with '&'.
        String amp = "";
        for (Map.Entry<String, ?> entry : params.entrySet())
        {
            Object val = entry.getValue();

            // The key is encoded even when the entry is skipped later; no output is produced for
            // it in that case.
            String fmtKey = encodeUrl(entry.getKey());

            // Null values contribute nothing.
            if (val == null)
            {
                continue;
            }
            else if (val instanceof String)
            {
                // Empty strings are omitted, so a parameter whose only value is "" disappears from
                // the output.
                if (StringUtil.notEmpty((String) val))
                {
                    query.append(amp).append(fmtKey).append("=").append(encodeUrl((String) val));
                }
            }
            else if (val instanceof String[])
            {
                for (String v : ((String[]) val))
                {
                    if (StringUtil.notEmpty(v))
                    {
                        query.append(amp).append(fmtKey).append("=").append(encodeUrl(v));
                        amp = "&";
                    }
                }
            }
            else if (val instanceof List)
            {
                @SuppressWarnings("unchecked")
                List<String> vec = (List<String>) val;
                for(String v : vec)
                {
                    if (StringUtil.notEmpty(v))
                    {
                        query.append(amp).append(fmtKey).append("=").append(encodeUrl(v));
                        amp = "&";
                    }
                }
            }
            // Set after every entry, including skipped ones. The next written pair is then
            // prefixed with '&' even if nothing was written yet. For example, {x=null, y="1"} in
            // that iteration order gives "&y=1".
            amp = "&";

        }
        return query.toString();
    }

    /**
     * Given a full URL, removes the fragment portion starting at the first # and returns the string.
     * @param url Full URL to transform
     * @return URL with fragment portion removed
     */
    public static String removeFragment(String url)
    {
        // split treats "#" as a regex, which here matches a literal '#'. With input "#frag" the
        // first element is "", and a string made only of '#' characters yields an empty array,
        // hence the length check.
        String[] splitArray = url.split(FRAGMENT_SEPARATOR);
        return splitArray.length > 0 ? splitArray[0] : "";
    }

    /**
     * Given a full URL, returns the fragment portion
     * @param url Full URL to retrieve fragment from
     * @return Fragment from the URL
     */
    public static String getFragment(String url)
    {
        // The returned fragment includes its leading '#'. It is "" when there is none.
        int index = url.indexOf(FRAGMENT_SEPARATOR);
        return index >= 0 ? url.substring(index) : "";
    }

    /**
     * Replaces a single parameter in a mapping generated by {@link #getParameterMapping(HttpServletRequest)} or 
     * {@link #getParameterMapping(String)} with a single value.
     * 
     * @param params The map of parameters that should be altered.
     * @param key The name of the parameter to alter.
     * @param value The value that should replace all previous values for that parameter.
     */
    public static void replaceParameter(Map<String, ?> params, String key, Object value)
    {
        // The unchecked cast lets callers replace a List value with any Object. getQueryString
        // only renders String, String[] and List values.
        @SuppressWarnings("unchecked")
        Map<String, Object> mParams = (Map<String, Object>) params;
        mParams.put(key, value);
    }

    /**
     * Calls {@link #addParameterToUrl(String, String, String, boolean)} after removing the old value of the parameter.
     * This is useful for changing the value of a parameter in a URL.
     *
     * @param url - String url with parameters
     * @param key - String name of parameter to search the URL for.
     * @param value - String value of parameter to set in the URL (will override current value).
     * @param encode - set to true to encode the params being added.
     * @return modified URL parameters
     */
    public static String updateParameterInUrl(String url, String key, String value, boolean encode)
    {
        // The URL is parsed into decoded names. When encode is false, the key is treated as
        // already encoded, so it is decoded before removal to match the parsed name.
        Map<String, List<String>> paramMap = getParameterMapping(url);        
        if (!encode)
        {
            paramMap.remove(URLUTF8Encoder.decode(key));
        }
        else
        {
            paramMap.remove(key);
        }

        // Re-encodes every remaining parameter, and all values, including previously encoded ones,
        // pass through encodeUrl again.
        String queryString = getQueryString(paramMap);

        String baseUrl = url;
        // The check is quest > 0, so a string starting with '?' keeps its whole text as the base.
        // The fragment is not removed from the base here.
        int quest = url.indexOf("?");
        if (quest > 0)
        {
            baseUrl = url.substring(0, quest);
        }

        // If value is empty, addParameterToUrl returns its input unchanged. In that case the
        // parameter ends up removed rather than set.
        return addParameterToUrl(appendQueryParamStringToUrl(baseUrl, queryString), key, value, encode);
    }

    /**
     * Takes a url-encoded query string as an argument and removes one of its parameter if that parameter exists,
     * before returning a url-encoded query string.
     *
     * @param queryString The url-encoded query string to remove a parameter from
     * @param paramKey The key name of the parameter to remove
     * @return An encoded query string containing all the paramaters of the original, except paramKey's value
     */
    public static String removeParameterFromQueryString(String queryString, String paramKey)
    {
        // Input is returned unchanged when the key is absent, so its original encoding is not
        // touched. Only a real removal causes the string to be rebuilt and re-encoded.
        if (StringUtil.notEmpty(queryString) && StringUtil.notEmpty(paramKey))
        {
            Map<String, List<String>> paramMap = getParameterMapping(queryString);
            if (null != paramMap.remove(paramKey))
            {
                return getQueryString(paramMap);
            }
        }
        return queryString;
    }

    /**
     * Removes a list of parameters from the URL
     * 
     * @param url
     * @param keys The keys of the parameters to be removed from the URL
     * @return The URL with all the parameters that are provided as the in params to be removed
     */
    public static String removeParametersFromUrl(String url, String... keys)
    {
        // The fragment is saved before stripping and appended back at the end, so "#x" survives
        // the rebuild.
        Map<String, List<String>> paramMap = getParameterMapping(url);
        String urlFragment = getFragment(url);
        final String finalUrl = removeFragment(url);
        for (String key : keys)
        {
            paramMap.remove(key);
        }

        String queryString = getQueryString(paramMap);

        String baseUrl = finalUrl;
        int quest = finalUrl.indexOf("?");
        if (quest > 0)
        {
            baseUrl = finalUrl.substring(0, quest);
        }

        return appendQueryParamStringToUrl(baseUrl, queryString) + urlFragment;
    }

    /**
     * Normalizing a URL means you'll give this method query parameters in any order and
     * the same query parameters will always return in the same order.
     *
     * In particular: query strings:
     * * s=t&u=v
     * * s=s&s=b
     * * u=t&u=b
     * * z=s&u=b&s=t&g=t
     *
     * Will get ordered the same each time.
     * 
     * This will allow for query strings that are already encoded but not fully encoded.
     *
     * @param url - String url with parameters.
     * @return normalized URL by ordering query parameters using java sort algorithm
     */
    public static String normalizeUrl(final String url) {
        Map<String, List<String>> paramMap = getParameterMapping(url);

        // Sorting by key uses the decoded names. The value lists are sorted in place, so the lists
        // inside paramMap are changed too. The LinkedHashMap keeps the sorted order for
        // getQueryString. The merge function is never used because the keys are already unique.
        final Map<String, List<String>> sortedMap = paramMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey,
                        (Map.Entry<String, List<String>> stringListEntry) -> {
                            final List<String> vals = stringListEntry.getValue();
                            vals.sort(Comparator.naturalOrder());
                            return vals;
                        },
                        (oldValue, newValue) -> oldValue, LinkedHashMap::new));


        //encoding from sorted map
        String queryString = getQueryString(sortedMap);

        // Unlike removeParametersFromUrl, a fragment after the query is not carried over to the
        // result.
        String baseUrl = url;
        int quest = url.indexOf("?");
        if (quest > 0)
        {
            baseUrl = url.substring(0, quest);
        }
        return appendQueryParamStringToUrl(baseUrl, queryString);
    }

    /**
     * Get a correctly formatted URL with session information, using the URL format:
     * <p>
     * <code>{first path segment}/@@/{session_id}/{more path}</code>.
     * <p>
     * If the url was <code>/blackboard/execute/tab?tab_id=_1_1</code> the
     * formatted url will be <code>/blackboard/@@/{session_id}/execute/tab?tab_id=_1_1</code>.
     * 
     * @param url
     *        - the URL that needs to be formatted with session information
     * @param sessionId
     *        - the session id of the current session for this request
     * @return the formatted URL
     */
    protected static String formatEmbeddedSessionUrl(String url, String sessionId)
    {
        if (StringUtil.isEmpty(url))
        {
            return url;
        }

        // find the slash that ends the first path segment
        int idx = url.indexOf("//");// http:// or https://
        if (idx > -1)
        {
            idx = url.indexOf('/', idx + 2);
        }
        else
        {
            idx = url.indexOf("/");
        }
        if (idx == -1)
        {
            return url;
        }

        // The slash after the first path segment. For example, "/blackboard/execute/tab" gives idx
        // 11, prefix "/blackboard" and suffix "/execute/tab".
        idx = url.indexOf('/', idx + 1);
        // A URL with only one path segment, such as "/blackboard", is returned without a token.
        if (idx == -1)
        {
            return url;
        }

        String prefix = url.substring(0, idx);
        String suffix = null;

        // remaining location, possibly plus name/value pairs and fragment
        idx = url.indexOf('/', idx);
        if (idx != -1)
        {
            suffix = url.substring(idx);
        }
        else
        {
            suffix = "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        if (!prefix.endsWith("/"))
        {
            sb.append("/");
        }
        sb.append(SESSION_TOKEN);
        sb.append(sessionId);
        sb.append(StringUtil.valueOf(suffix, ""));

        return sb.toString();
    }

    /**
     * Checks for the URL pattern in the {@link #formatEmbeddedSessionUrl(String, String)} and removes any embedded
     * session information and returns the original URL.
     * 
     * @param url
     *        - a URL that may have been formatted with embedded session information
     * @return the normalized url
     */
    public static String unformatEmbeddedSessionUrl(String url)
    {
        if (StringUtil.isEmpty(url))
        {
            return url;
        }

        // Searches for "/@@/", so the token must follow a slash exactly as
        // formatEmbeddedSessionUrl writes it.
        int idx = url.indexOf("/" + SESSION_TOKEN);
        if (idx == -1)
        {
            return url;
        }
        String prefix = url.substring(0, idx);
        String suffix = "";
        // Skips "/@@/" (4 characters) and the session id up to the next slash. For example,
        // "/bb/@@/abc/x" becomes "/bb" + "/x" = "/bb/x". If no slash follows the id, any query
        // string after it is dropped as well.
        idx = url.indexOf('/', idx + 1 + SESSION_TOKEN.length());
        if (idx == -1)
        {
            suffix = "";
        }
        else
        {
            suffix = url.substring(idx);
        }
        return prefix + suffix;
    }

    /**
     * Checks for the URL pattern in the {@link #formatEmbeddedSessionUrl(String, String)} and returns the
     * embedded session id.
     * 
     * @param url
     *        - a URL that may have been formatted with embedded session information
     * @return the session id embedded in the url
     */
    public static String getEmbeddedSessionId(String url)
    {
        // Empty input is returned as is, and a null input yields null. If the token is not found,
        // the result is "".
        if (StringUtil.isEmpty(url))
        {
            return url;
        }

        String id;

        int idx = url.indexOf("/" + SESSION_TOKEN);
        if (idx == -1)
        {
            return "";
        }

        idx = idx + 1 + SESSION_TOKEN.length();
        id = url.substring(idx);
        // A slash after the id takes precedence. A '?' is only used to end the id when no slash
        // appears anywhere after the id, including inside the query.
        if (id.contains("/"))
        {
            id = id.substring(0, id.indexOf("/"));
        }
        else if (id.contains("?"))
        {
            id = id.substring(0, id.indexOf("?"));
        }
        return id;
    }

    /**
     * Return the String value of the request parameter
     * 
     * @param req
     *        The request object to get the parameter value from.
     * @param paramName
     *        The name of the parameter to get the value for.
     * @return The String value of the parameter.
     */
    public static String getRequestParameter(HttpServletRequest req, String paramName)
    {
        try
        {
            // If the container throws while reading parameters, parsing falls back to the query
            // string only. In that fallback the last value wins, and a missing parameter gives ""
            // instead of null.
            return req.getParameter(paramName);
        }
        catch (Exception e)
        {
            Map<String, List<String>> table = getParameterMapping(req);

            List<String> vals = table.get(paramName);
            if (vals == null || vals.size() == 0)
            {
                return "";
            }
            return vals.get(vals.size() - 1);
        }
    }

    /**
     * Return the decoded String value of the request parameter
     * 
     * @param urlPath path and query string values of the URL
     * @param paramName The name of the parameter to get the value for.
     * @return The String value of the parameter.
     */    
    public static String getRequestParameter(String urlPath, String paramName)
    {
        Map<String, List<String>> table = getParameterMapping(urlPath);

        List<String> vals = table.get(paramName);
        if (vals == null || vals.size() == 0)
        {
            return "";
        }
        // The last occurrence wins, and a missing parameter gives "" rather than null.
        return vals.get(vals.size() - 1);
    }

    /**
     * Construct a url query string from all request parameters.
     * 
     * @param request
     *        - the request object containing the parameters
     * @return URL encoded query string containing all of the parameters from request
     */
    public static String constructQueryString(HttpServletRequest request) {
        Set<String> excludeList = Collections.emptySet();
        return constructQueryString(request, excludeList);
    }

    /**
     * Construct a url query string from request parameters. There may be some
     * parameters that should not be included in the query string. These parameters
     * are presented to this method in an exclude list and they will ignored.
     * 
     * @param request
     *        - the request object containing the parameters
     * @param excludeList
     *        - the list of parameter names that will not be included
     * @return URL encoded query string containing all of the parameters from request
     */
    public static String constructQueryString(HttpServletRequest request, Set<String> excludeList)
    {
        @SuppressWarnings("unchecked")
        Enumeration<? extends Object> paramNames = request.getParameterNames();
        StringBuilder sb = new StringBuilder();
        while (paramNames.hasMoreElements())
        {
            String paramName = (String) paramNames.nextElement();
            // Only the first value of each parameter is included, via getParameter.
            if (!excludeList.contains(paramName))
            {
                String paramValue = request.getParameter(paramName) == null ? "" : request.getParameter(paramName);
                sb.append(encodeUrl(paramName));
                sb.append("=");
                sb.append(encodeUrl(paramValue));
                // The separator depends on whether more names follow, not on whether they are
                // included. An excluded last name therefore leaves a trailing '&'.
                if (paramNames.hasMoreElements())
                {
                    sb.append("&");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Append the provided Query Parameter String to the given URL
     * 
     * @param url
     *        - URL that will have the query params appended
     * @param queryParams
     *        - The query parameters to be appended to the URL
     * @return a String with the new query params appended to the URL passed into this method.
     */
    public static String appendQueryParamStringToUrl(String url, String queryParams) {
        // A null url yields "", even if there are parameters to add.
        if(null == url) {
            return "";
        }
        return url + generateQueryStringToAdd(url, queryParams);
    }

    /**
     * Operates off the expectation that the query string prefix character is a question mark (?)
     * and the concatenation character is an ampersand (&).
     * @param url String url with or without pre-existing query params.
     * @param queryParams query parameters as query string
     * @return the appropriate to-be-concatenated query param string
     */
    private static String generateQueryStringToAdd(String url, String queryParams)
    {
        //nothing to add
        if(StringUtil.isEmpty(queryParams)) {
            return "";
        }

        // Only the presence of '?' is checked; a fragment in url is not taken into account.
        final int i = url.indexOf('?');

        //no ? exists
        if(i < 0)
        {
            return '?' + queryParams;
        }

        //get rid of the question mark character
        int pos = i+1;

        //already a question mark at the end
        if (pos == url.length())
        {
            return queryParams;
        }

        //To address the scenario where the url already contains a concatenation character at the end
        if(StringUtil.isEqual(url.substring(url.length() - 1), "&")) {
            return queryParams;
        }

        //normal scenario with a concat ampersand added
        return '&' + queryParams;
    }

    /**
     * Appends the specified query string to the given StringBuilder URL.
     * 
     * @param url
     *        - String representing the URL
     * @param queryParams
     *        - Encoded String representing the query parameters to be appended to the provided URL. Note that they will
     *        not be encoded in this method.
     */
    public static void appendQueryParamStringToUrl(StringBuilder url, String queryParams)
    {
        url.append(generateQueryStringToAdd(url.toString(), queryParams));
    }

    /**
     * Add a parameter to a URL.  This method does not guarantee the parameter
     * is not a duplicate.  If the value is empty the url is returned unchanged.
     *
     * @param url
     *          The url to add the parameter to
     * @param key
     *          The key identifier of the parameter
     * @param value
     *          The value of the parameter to be added
     * @param encode
     *          An indication of whether the parameter key/value should be encoded
     * @return The modified url
     */
    public static String addParameterToUrl(String url, String key, String value, boolean encode)
    {
        // Also catches null, so the later null check on value can never trigger. The key null
        // check is skipped when the value is empty.
        if(StringUtil.isEmpty(value)) {
            return url;
        }

        if (key == null)
        {
            throw new IllegalArgumentException();
        }
        if (url == null)
        {
            url = "";
        }
        if (value == null)
        {
            value = "";
        }
        // The fragment is taken off and appended after the new parameter, so "/p#top" becomes
        // "/p?k=v#top".
        String urlFragment = getFragment(url);
        
        String finalUrl = removeFragment(url);
        StringBuilder sb = new StringBuilder(finalUrl);
        if (encode)
        {
            key = encodeUrl(key);
            value = encodeUrl(value);
        }
        String parameter = key + '=' + value;
        int i = finalUrl.indexOf('?');
        if (i < 0)
        {
            sb.append('?');
        }
        else
        {
            // No '&' is added when the URL ends in '?'. A URL already ending in '&' does get a
            // second '&', unlike generateQueryStringToAdd.
            int pos = i+1;
            //get rid of the question mark character
            if (pos != finalUrl.length())
            {
                sb.append('&');
            }
        }
        sb.append(parameter);
        
        if(!StringUtil.isEmpty(urlFragment)) {
            sb.append(urlFragment);
        }
        
        return sb.toString();
    }

    /**
     * Add a parameter to a URL.  This method does not guarantee the parameter
     * is not a duplicate.  If the value is empty the url is left unchanged.
     *
     * @param url
     *          StringBuilder containing the url to add the parameter to
     * @param key
     *          The key identifier of the parameter
     * @param value
     *          The value of the parameter to be added
     * @param encode
     *          An indication of whether the parameter key/value should be encoded
     */
    public static void addParameterToUrl(StringBuilder url, String key, String value, boolean encode)
    {
        if(StringUtil.isEmpty(value)) {
            return;
        }

        if (null == key)
        {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (null == url)
        {
            throw new IllegalArgumentException("StringBuilder containing the URL cannot be null.");
        }
        if (null == value)
        {
            value = "";
        }
        if (encode)
        {
            key = encodeUrl(key);
            value = encodeUrl(value);
        }
        StringBuilder parameter = new StringBuilder(key);
        parameter.append("=");
        parameter.append(value);

        // Unlike the String overload, a fragment already in the builder is not preserved; the
        // parameter is appended after it.
        int i = url.indexOf("?");
        if (i < 0)
        {
            // No previous query parameters found.
            url.append("?");
            url.append(parameter.toString());
        }
        else
        {
            int pos = i+1;
            if (pos == url.length())
            {
                 // The URL ends with a question mark (?)
                url.append(parameter);
            }
            else
            {
                url.append("&");
                url.append(parameter);
            }
        }
    }
    
    /*
     * Calculate public URL to course with guest access capability
     */
    public static String calculateGuestAccessCourseUrl(Course course)
    {
        return calculateGuestAccessCourseUrl(course.getId().toExternalString(),
                                             course.getUltraStatus().isUltra());
    }
    
    /*
     * Calculate public URL to course with guest access capability
     */
    public static String calculateGuestAccessCourseUrl(String courseId, boolean isUltraUrl)
    {
        String urlPath = calculateExternalCourseUrl(courseId, isUltraUrl);
        if (StringUtil.isEmpty(urlPath))
        {
            return urlPath;
        }

        // In the Ultra UI the course path is wrapped in a guest login URL that redirects to it, so
        // the full URL points at login rather than at the course.
        if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
        {
        
            urlPath = ULTRA_GUEST_PATH_FRAGMENT + urlPath;
        }
        
        return calculateFullUrl(urlPath);
    }
    
    /**
     * 
     * This method is used to compute a full URL to a course for the Ultra or the classic ui.
     * @param course
     *            - course for which the URL should be calculated
     * @return URL to course based on the current ui
     */
    public static String calculateFullExternalCourseUrl(Course course)
    {        
        String urlPath = calculateExternalCourseUrl(course);
        if (StringUtil.isEmpty(urlPath) ){
            return urlPath;
        }
        return calculateFullUrl(urlPath);
    }
    
    public static String calculateFullExternalCourseUrl(String courseId,
                                                        boolean isUltraUrl)
    {        
        String urlPath = calculateExternalCourseUrl(courseId, isUltraUrl);
        if (StringUtil.isEmpty(urlPath) ){
            return urlPath;
        }
        return calculateFullUrl(urlPath);
    }
    
    public static String calculateExternalCourseUrl(Course course)
    {
        return calculateExternalCourseUrl(course.getId().toExternalString(),
                                          course.getUltraStatus().isUltra());
    }
    
    public static String calculateExternalCourseUrl(String courseId,
                                                    boolean isUltraUrl)
    {
        if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
        {
            return calculateUltraCourseUrl(courseId, isUltraUrl);
        }
        else
        {
            // In the classic UI there is no inner page, so the frame URL is built with an empty
            // relative URL.
            return calculateCourseFrameUrl("", courseId);
        }
    }

    /**
     * This method is used to compute a URL for the Ultra ui
     * @param course
     *            - course for which the URL should be calculated
     * @return URL to course for the Ultra ui
     */
    public static String calculateUltraCourseUrl(Course course)
    {
        return calculateUltraCourseUrl(course.getId().toExternalString(),
                                   course.getUltraStatus().isUltra());
    }

    /**
     * This method is used to compute a URL for the Ultra ui
     * @return URL to course for the Ultra ui
     */
    public static String calculateUltraCourseUrl(String courseId,
    		boolean isUltraCourse)
    {
        // Classic courses viewed in Ultra get an extra "/cl" segment. For example, ("_5_1", false)
        // gives "/ultra/courses/_5_1/cl/outline".
        final String coursePart =  isUltraCourse ? "" : "/cl";
        return "/ultra/courses/" + courseId + coursePart + "/outline";
   }
    
    @Deprecated
    public static String calculateFullTabFrameUrl(String host, boolean isSecure, String relativeUrl, String tabStr)
    {
        try
        {
            relativeUrl = calculateTabFrameUrl(relativeUrl, tabStr);
            // isSecure is accepted but has no effect: the protocol comes from the request or from
            // configuration.
            return calculateFullUrl(host, isSecure, relativeUrl);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logWarning("", e);
            return null;
        }
    }

    public static String calculateFullTabFrameUrl(HttpServletRequest request, String relativeUrl, String tabStr)
    {
        try
        {
            relativeUrl = calculateTabFrameUrl(relativeUrl, tabStr);
            return calculateFullUrl(request, relativeUrl);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logWarning("", e);
            return null;
        }
    }
    
    public static String calculateTabFrameUrl(String relativeUrl, String tabStr)
    {
        try
        {
            Tab.TabType tabGroup = null;
            if (tabStr != null)
            {
                if (tabStr.equalsIgnoreCase(Tab.TabType.courses.name()))
                {
                    tabGroup = Tab.TabType.courses;
                }
                else if (tabStr.equalsIgnoreCase(Tab.TabType.community.name()))
                {
                    tabGroup = Tab.TabType.community;
                }
                else if (tabStr.equalsIgnoreCase(Tab.TabType.services.name()))
                {
                    tabGroup = Tab.TabType.services;
                }
                else if (tabStr.equalsIgnoreCase(Tab.TabType.admin.name()))
                {
                    tabGroup = Tab.TabType.admin;
                }
            }
            // When tabStr is null or not a known tab type, tabGroup is null and that is passed on
            // as is.
            relativeUrl = FramesetUtil.getTabGroupUrl(tabGroup, relativeUrl);
            return relativeUrl;
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logWarning("", e);
            return null;
        }
    }

    @Deprecated
    public static String calculateFullCourseFrameUrl(String host, boolean isSecure, String relativeUrl, String courseId)
    {
        try
        {
            // Wrap the bottom url in an iframe with the top url and calculate
            // its fullurl
            String topFrameUrl = calculateCourseFrameUrl(relativeUrl, courseId);
            return calculateFullUrl(host, isSecure, topFrameUrl);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Error", e);
            return null;
        }
    }

    public static String calculateFullCourseFrameUrl(HttpServletRequest request, String relativeUrl, String courseId)
    {
        try
        {
            // Wrap the bottom url in an iframe with the top url and calculate
            // its fullurl
            String topFrameUrl = calculateCourseFrameUrl(relativeUrl, courseId);
            return calculateFullUrl(request, topFrameUrl);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Error", e);
            return null;
        }
    }
    
    public static String calculateCourseFrameUrl(String relativeUrl, String courseId)
    {
        try
        {
            CourseManager courseMgr = CourseManagerFactory.getInstance();
            // A course that does not exist or cannot be loaded ends in the catch block, and the
            // method returns null. Callers must handle a null result.
            Course course = courseMgr.getCourse(Id.generateId(Course.DATA_TYPE, courseId));

            boolean isCourse = !course.getServiceLevelType().equals(Course.ServiceLevel.COMMUNITY);
            Tab.TabType tabGroup = isCourse ? Tab.TabType.courses : Tab.TabType.community;

            // The inner URL is fully encoded, '/' included, so that it travels as one value of the
            // sc parameter.
            String urlWithinCourse = UrlUtil.encodeUrl(relativeUrl);
            String urlWithinFrameset = "/webapps/blackboard/execute/courseMain?course_id=" + courseId + "&sc=" + urlWithinCourse;
            return FramesetUtil.getTabGroupUrl(tabGroup, urlWithinFrameset);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Error", e);
            return null;
        }
    }
    
    @Deprecated
    public static String calculateFullUrl(String host, boolean isSecure, String relativeUrl)
    {
        // Delegates to calculateFullUrl(String, String, boolean) further down. The first argument
        // is taken as the host.
        return calculateFullUrl(host, relativeUrl, true);
    }

    @Deprecated
    public static String calculateFullUrl(String host, boolean isSecure, String relativeUrl, boolean escapeFilename)
    {
        return calculateFullUrl(host, relativeUrl, escapeFilename, false, false);
    }
    
    /**
     * Builds the login URL configured in the system registry with the given path as the new_loc parameter.
     * @param relativeUrl path to go to after login
     * @param escapeFilename true if the parameter should be encoded
     * @return the URL for blackboard login
     */
    public static String generateLoginUrl(String relativeUrl, boolean escapeFilename)
    {
        String searchKey =
            SystemRegistryUtil.getString("url_to_login", "/webapps/login/");
        // When relativeUrl is empty, the configured login URL is returned without new_loc.
        return addParameterToUrl(searchKey, "new_loc", relativeUrl, escapeFilename);
    }
    
    public static String calculateFullUrl(String host, boolean isSecure, String relativeUrl, boolean escapeFilename, 
                                          boolean includePortNum, boolean preferOverBbConfig)
    {
        return calculateFullUrl(host, relativeUrl, escapeFilename, includePortNum, preferOverBbConfig);
    }
    
    /**
     * Calculate the full url given a host and a relative url, without forcing the port number.
     */
    public static String calculateFullUrl(String host, String relativeUrl, boolean escapeFilename)
    {
        return calculateFullUrl(host, relativeUrl, escapeFilename, false, false);
    }

    /**
     * Calculate the full url given a host and a relative url.
     * 
     * @param host
     * @param relativeUrl
     * @param escapeFilename
     * @return The full URL
     */
    public static String calculateFullUrl(String host, String relativeUrl, boolean escapeFilename, boolean includePortNum, boolean preferOverBbConfig)
    {
        StringBuilder fullUrl = new StringBuilder();
        // URLs that already have an http or https scheme are used as given. Only relative paths
        // get a base of protocol, host and port.
        if (!relativeUrl.toLowerCase().startsWith(HTTP_PROTOCOL + PROTOCOL_SEPARATOR) && !relativeUrl.toLowerCase().startsWith(HTTPS_PROTOCOL + PROTOCOL_SEPARATOR))
        {
            // Without a current request, buildBaseUrl falls back to configured frontend values.
            Context ctx = ContextManagerFactory.getInstance().getContext();
            HttpServletRequest request = ctx.getRequest();
            
            //Get hostname from parameter or context, allow port number override
            fullUrl.append(buildBaseUrl(request, preferOverBbConfig, host, includePortNum));
            
            if (!relativeUrl.startsWith("/"))
            {
                fullUrl.append("/");
            }
        }
        fullUrl.append(relativeUrl);

        if (escapeFilename)
        {
            return escapeRequestFileName(fullUrl.toString());
        }
        return fullUrl.toString();
    }
    
    /**
     * Checks whether the provided url starts with a protocol.
     * Is not strictly only true for full urls but is the most efficient way to determine.
     * 
     * @param url URL to check
     * @return true if url begins with http:// or https://
     */
    public static boolean isFullUrl(String url)
    {
        if (StringUtil.isEmpty(url))
        {
            return false;
        }
        
        final String lowerUrl = url.toLowerCase();
        return lowerUrl.startsWith(HTTP_PROTOCOL + PROTOCOL_SEPARATOR) || 
               lowerUrl.startsWith(HTTPS_PROTOCOL + PROTOCOL_SEPARATOR);
    }

    /**
     * Build url from parameters
     * 
     * @param host
     * @param preferOverBbConfig 
     * @param includePortNum include port number even if default
     * @return a string builder containing the base URL (protocol, host and port)
     */
    private static StringBuilder buildBaseUrl(HttpServletRequest request, boolean preferOverBbConfig, String host, boolean includePortNum)
    {
        String protocol;
        String hostname;
        int port;
        if(request != null)
        {
            protocol = request.getScheme().toLowerCase();
            // With a request present, the host argument is used only when preferOverBbConfig is
            // true. Otherwise the request's server name is used.
            hostname = preferOverBbConfig && StringUtil.notEmpty(host) ? host : request.getServerName();
            port = request.getServerPort();
        }
        else
        {
            ConfigurationService svc = ConfigurationServiceFactory.getInstance();
            protocol = svc.getBbProperty("bbconfig.frontend.protocol", "https");
            // Without a request, getHostName still prefers a request context host, then the
            // argument, then the virtual or frontend host.
            hostname = preferOverBbConfig && StringUtil.notEmpty(host)? host : getHostName(host);
            port = getFrontendPortNumber(protocol);
        }
        final StringBuilder url = new StringBuilder();
        url.append(protocol).append(PROTOCOL_SEPARATOR).append(hostname);
        // A default port (80 for http, 443 for https) is left out unless includePortNum is set.
        if(includePortNum || !isDefaultPort(protocol, port))
        {
            url.append(":").append(port);
        }
        return url;
    }
    
    /**
     * Retrieve the redirect location for https, using the configured ports.
     *
     * @param request The request to use the server name for.
     * @return the redirect location for https
     */
    public static String calculateHttpsRedirectLocation(HttpServletRequest request)
    {
        final ConfigurationService cs = ConfigurationServiceFactory.getInstance();
        // These properties must hold integers, since parseInt fails on null or blank values.
        final int appHttpPort = Integer.parseInt(cs.getBbProperty("bbconfig.appserver.http.portnumber"));
        final int appHttpsPort = Integer.parseInt(cs.getBbProperty("bbconfig.appserver.https.portnumber"));
        final int frontendPort = Integer.parseInt(cs.getBbProperty("bbconfig.frontend.portnumber"));
        return calculateHttpsRedirectLocation(request, appHttpPort, appHttpsPort, frontendPort);
    }

    /**
     * produces a url with parameters
     * 
     * @param request
     * @return the url with query parameters
     */
    public static String getUrlWithParameters(final HttpServletRequest request)
    {
        final StringBuffer sb = request.getRequestURL();
        final String queryString = Strings.nullToEmpty(request.getQueryString());

        if (!queryString.isEmpty())
        {
            sb.append("?").append(queryString);
        }

        return sb.toString();
    }

    /**
     * Retrieve the redirect location for https.
     *
     * @param request The request to use the server name for.
     * @param appHttpPort the http port
     * @param appHttpsPort the https port
     * @param frontendPort the frontend port
     * @return the redirect location for https
     */
    public static String calculateHttpsRedirectLocation(HttpServletRequest request, int appHttpPort, int appHttpsPort, int frontendPort)
    {
        final StringBuilder location = new StringBuilder();
        
        location.append(HTTPS_PROTOCOL).append(PROTOCOL_SEPARATOR).append(request.getServerName());

        // Get the port based on whether the request is going direct to the app server or to the LB or proxy in front of
        // it and then append the port if it is not the default.
        final int port = request.getServerPort() == appHttpPort ? appHttpsPort : frontendPort;
        if (!isDefaultPort(HTTPS_PROTOCOL, port))
        {
            location.append(':').append(port);
        }
        
        final String requestUri = Strings.nullToEmpty(request.getRequestURI());
        if(!requestUri.isEmpty())
        {
            location.append(requestUri);
        }
        else
        {
            // An empty request URI still yields the root path, so the location always has a path.
            location.append('/');
        }
        
        final String queryString = Strings.nullToEmpty(request.getQueryString());
        if (!queryString.isEmpty())
        {
            location.append('?').append(queryString);
        }
        return location.toString();
    }

    /**
     * Get the frontend port number, aka the load balancer.
     * 
     * @param protocol
     *            - http/https
     * @return the configured port, else the default for the protocol
     */
    protected static int getFrontendPortNumber(String protocol)
    {
        ConfigurationService svc = ConfigurationServiceFactory.getInstance();

        String portStr = svc.getBbProperty("bbconfig.frontend.portnumber");
        if (StringUtil.isEmpty(portStr))
        {
            return getDefaultPortNumber(protocol);
        }
        // An unset property gives the protocol default, but a non-numeric value throws
        // NumberFormatException. The same port is used for http and https.
        return Integer.parseInt(portStr.trim());
    }

    /**
     * Get the app server port number.
     * 
     * @param protocol
     *            - http/https
     * @return the configured app server port for the protocol
     * @throws java.lang.IllegalStateException if the port resolves to an empty string
     */
    private static int getAppserverPortNumber(final String protocol)
    {
        final String property = "bbconfig.appserver."+protocol+".portnumber";
        final ConfigurationService svc = ConfigurationServiceFactory.getInstance();
        final String port = svc.getBbProperty(property);

        // Fails fast with IllegalStateException instead of NumberFormatException when the property
        // is null or empty.
        Preconditions.checkState(null != port && !port.isEmpty(),
                "An empty port was returned for %s", property);

        return Integer.parseInt(port);
    }

    /**
     * Get the default port number for a given protocol.
     * 
     * @param protocol
     * @return The default value for the given protocol
     * @throws IllegalArgumentException if the protocol is neither http nor https
     */
    public static int getDefaultPortNumber(String protocol)
    {
        // Case-insensitive. Any scheme other than http or https throws, which is why callers check
        // the scheme before using this method.
        switch (protocol.toLowerCase())
        {
            case HTTP_PROTOCOL:
                return HTTP_PORT_DEFAULT;
            case HTTPS_PROTOCOL:
                return HTTPS_PORT_DEFAULT;
            default:
                throw new IllegalArgumentException("Unknown protocol " + protocol);
        }
    }
    
    /**
     * Is this port a default for it's protocol?
     * 
     * @param protocol
     * @param port
     * @return true/false
     */
    private static boolean isDefaultPort(String protocol, int port)
    {
        return port == getDefaultPortNumber(protocol);
    }

    /**
     * @param input String to convert host name
     * @return The host to use
     */
    public static String getHostName(String input)
    {
        Context ctx = null;
        ctx = ContextManagerFactory.getInstance().getContext();
        String host = "";

        // A live request's host always wins over the given input.
        if (ctx.hasRequestContext())
        {
            host = ctx.getHostName();
        }
        else if (StringUtil.notEmpty(input))
        {
            host = input;
        }
        else
        {
            host = getVirtualOrDefaultHostName();
        }

        return host;
    }

    /**
     * @return the virtual host name, or the frontend host name if none is set
     */
    public static String getVirtualOrDefaultHostName()
    {
        String host = "";
        Context ctx = null;
        ctx = ContextManagerFactory.getInstance().getContext();

        try
        {
            if (ctx.getVirtualHost() != null)
            {
                host = ctx.getVirtualHost().getHostname();
            }
            if (StringUtil.isEmpty(host))
            {
                // If hostname is not set in virtual host, get fully-qualified host name
                host = getFrontEndHost();
            }
            return host;
        }
        catch (Exception e)
        {
            // Any failure is rethrown unchecked, so callers never get a partial host.
            throw new NestedRuntimeException(e);
        }
    }

    /**
     * @return the frontend host name
     */
    public static String getFrontEndHost()
    {
        ConfigurationService svc = ConfigurationServiceFactory.getInstance();
        return svc.getBbProperty("bbconfig.frontend.fullhostname");
    }
    
    /**
     * Do we support partial (the general connection made), or full SSL
     *
     * This is deprecated since partial system ssl is always on.
     * @return true if partial or forced ssl
     */
    @Deprecated
    public static boolean isSystemSSL()
    {
        return isPartialOrForcedSystemSSL();
    }

    /**
     * Return whether we should redirect to SSL on login. This is deprecated since Bb login
     * is always secure.
     *
     * @return true if Blackboard login is always secure
     */
    @Deprecated
    public static boolean isLoginSSL()
    {
        return true;
    }

    /**
     * Are we using partial or forced system SSL
     *
     * This is deprecated since partial system ssl is always on.
     * @return true if partial or forced system SSL
     */
    @Deprecated
    public static boolean isPartialOrForcedSystemSSL()
    {
        return true;
    }

    /**
     * Are we using forced system SSL
     *
     * This is deprecated since forced SSL is always on.
     * @return true if Blackboard is forcing system SSL
     */
    @Deprecated
    public static boolean isForcedSystemSSL()
    {
        return true;
    }
    
    /**
     * Are we using forced system SSL for the admin and system tab groups
     *
     * This is deprecated since admin ssl is always on.
     * @return true if Blackboard is requiring admin SSL
     */
    @Deprecated
    public static boolean isAdminSSL()
    {
        return true;
    }
    
    /**
     * Check if the URL is not absolute.
     * @param url - String URL
     * @return true if blank or the URL contains parent traversal symbols (../)
     */
    public static boolean notAbsoluteURL(String url)
    {
        if(StringUtil.isEmpty(url)) {
            return true;
        }

        // Only "../" is detected. A trailing ".." or "..\" does not count.
        return url.contains("../");
    }

    /**
     * Check if the URL is absolute
     *
     * @param url
     * @return true if absolute; otherwise, return false.
     */
    public static boolean isAbsoluteURL(String url){

        if(StringUtil.isEmpty(url))
        {
            return false;
        }
        // A protocol-relative "//host" counts as absolute, while "/path" does not. This has to be
        // checked before the next test, which would otherwise classify it as relative.
        if (url.startsWith("//"))
        {
            return true;
        }
        if (url.startsWith("/"))
        {
            return false;
        }

        boolean result = false;
        try
        {
            URI uri = new URI(url);
            // Unparsable input counts as not absolute.
            result = uri.isAbsolute();
        }
        catch (URISyntaxException exc)
        {
            //no exception handling.
        }
        return result;
    }

    /**
     * Retrieve the context from the current request, get the last path and the query string
     * parts and assemble the full URL as the value of client-side-application jump form. This is then
     * used by the software to jump back to the last location in the app frameset.
     * 
     * @param request
     *        - The servlet request
     * @throws PersistenceException
     */
    public static void setContentUrlForToc(HttpServletRequest request)
        throws PersistenceException
    {
        StringBuffer path = request.getRequestURL();
        String query = request.getQueryString();
        if (null != query)
        {
            path.append("?").append(query);
        }
        setContentUrlForToc(path.toString(), request);
    }

    /**
     * Set the RequestURL to wire in the client-side app jump form
     * 
     * @param path
     *        - The full URL parts
     * @param request
     *        - The servlet request
     * @throws PersistenceException
     */
    public static void setContentUrlForToc(String path, HttpServletRequest request)
        throws PersistenceException
    {
        BbSessionManagerService sessionService = BbSessionManagerServiceFactory.getInstance();
        BbSession bbSession = sessionService.getSession(request);
        // Stored under a global key, so the location is shared across the whole session, not per
        // page.
        bbSession.setGlobalKey(SESSION_IND_LOC_KEY, path);
    }
    
    /**
     * Processes the request filename part of the URL.
     * 
     * @param strUrl
     * @return the processes content file url
     */
    public static String escapeContentFileUrl(HttpServletRequest request, String strUrl)
    {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("java_utils");
        String contentError = bundle.getString("content.error");

        String rootUrl = "";
        String pathUrl = strUrl;
        int iCourses = strUrl.indexOf("/courses");
        if (iCourses < 0)
        {
            // The URL must contain "/courses"; otherwise the localized content error is thrown.
            throw new RuntimeException(contentError);
        }
        int iQuery = strUrl.indexOf("?");
        String tmpUrl = strUrl;
        if (iQuery > 0)
        {
            tmpUrl = tmpUrl.substring(0, iQuery);
        }
        int iRef = tmpUrl.indexOf("#");
        if (iRef > 0)
        {
            tmpUrl = tmpUrl.substring(0, iRef);
        }
        // Always true at this point. The URL is split at "/courses" and then rejoined unchanged,
        // so the net effect is only the backslash replacement.
        if (iCourses >= 0)
        {
            rootUrl = strUrl.substring(0, iCourses);
            pathUrl = strUrl.substring(iCourses);
        }

        String newUrl = rootUrl + pathUrl;
        // Backslashes become '/', so file-system-style separators do not end up inside the escaped
        // file name.
        newUrl = newUrl.replace('\\', '/');

        return escapeRequestFileName(newUrl);
    }
    
    /**
     * Escape a parameter string value
     * 
     * @param param
     * @return Encoded Value
     */
    public static String encodeUrl(String param)
    {
        return URLUTF8Encoder.encode(param, URLUTF8Encoder.Option.ALTERNATE_SPACE);
    }       
    
    /**
     * Escape a parameter string value but don't allow slashes to be encoded.
     * 
     * @param param
     * @return Encoded Value
     */
    public static String encodePathSafeUrl(String param)
    {
        return URLUTF8Encoder.encode(param, URLUTF8Encoder.Option.ALTERNATE_SPACE, URLUTF8Encoder.Option.SKIP_SLASH);
    }

    /**
     * Unescape a parameter string value
     * 
     * @param param
     * @return Decoded Value
     */
    public static String decodeUrl(String param)
    {
        return URLUTF8Encoder.decode(param);
    }

    /**
     * 
     * Escape a (possibly) full URL, retaining URL special characters such as / and ?
     * 
     * @param url
     * @return Escaped URL
     */
    private static String escapeRequestFileName(String url)
    {
        String queryString = "";
        String fileName = "";
        // Uses the last '?' so that the file name part ends at the final query. The query itself,
        // including the '?', is kept verbatim.
        int pos = url.lastIndexOf("?");
        if (pos >= 0)
        {
            queryString = url.substring(pos);
        }
        else
        {
            pos = url.length(); // No queryString found
        }

        // Escape everything after the last / and before the query string
        int slashPos = url.lastIndexOf("/");
        String preFile = null;
        // A slash that appears only inside the query does not count as a path slash. In that case
        // nothing is treated as a file name, and an empty string is encoded.
        if (slashPos >= 0 && slashPos < pos)
        {
            preFile = url.substring(0, slashPos + 1);
            fileName = url.substring(slashPos + 1, pos);
        }
        else
        {
            preFile = url.substring(0, pos);
        }
        // Only the last path segment is encoded. For example, "/c/a b.txt?x=1" gives
        // "/c/a+b.txt?x=1" when spaces use the alternate form.
        fileName = encodePathSafeUrl(fileName);

        StringBuilder encodedUrl = new StringBuilder();
        encodedUrl.append(preFile);
        encodedUrl.append(fileName);
        encodedUrl.append(queryString);
        return encodedUrl.toString();
    }

    public static String getSessionStub(HttpServletRequest request)
    {
        BbSessionManagerService sessionService = BbSessionManagerServiceFactory.getInstance();
        BbSession bbSession = sessionService.getSession(request);
        // Same "/@@/" token that formatEmbeddedSessionUrl inserts, here followed by the MD5 form
        // of the session id.
        return "/@@/" + bbSession.getBbSessionIdMd5();
    }

    /**
     * Calculate the full url given a relative path
     * 
     * @param relativePath
     *        - relative path to resource
     * @return the full url
     */
    public static String calculateFullUrl(String relativePath)
    {
        return calculateFullUrl(relativePath, false);
    }

    /**
     * A null or empty return is valid in that there are no valid url components but the caller of this method
     * should validate that for themselves if it matters.
     *
     * @param isRelative indicates if we are constructing a relative url.
     * @param components the url components to be combined.
     * @return A valid url constructed from the components or null if components are null or empty.
     */
    public static String combineUrlComponents(boolean isRelative, String... components)
    {
        if (null == components || components.length == 0)
        {
            return null;
        }

        StringBuilder url = new StringBuilder();
        if (!isRelative)
        {
            // A leading slash marks a root-relative URL, so the result for isRelative false starts
            // with '/'. With no non-empty components, that gives just "/".
            url.append("/");
        }

        // Tracks whether a component has been written yet, so separators go only between non-empty
        // components and no double slashes appear.
        boolean flg = false;
        for (String component : components)
        {
            component = stripUrlSlashes(component);
            if (!StringUtil.isEmpty(component))
            {
                if (flg)
                {
                    url.append("/");
                }
                url.append(component);
                flg = true;
            }
        }
        return url.toString();
    }

    /**
     * @param val Value which might need this striped from it the slashes
     * @return the slashes removed
     */
    public static String stripUrlSlashes(String val)
    {
        if (StringUtil.isEmpty(val))
        {
            return val;
        }

        while (val.startsWith("/"))
        {
            val = val.substring(1);
        }

        while (val.endsWith("/"))
        {
            val = val.substring(0, val.length() - 1);
        }

        return val;
    }

    /**
     * Calculate the full url given a relative path
     * 
     * @param relativePath
     *        - relative path to resource
     * @param hostName
     *        - host name
     * @return the full url
     */
    public static String calculateFullUrl(String relativePath, String hostName)
    {
        // Delegates to calculateFullUrl(String, String, boolean): the host comes first, escaping
        // is off, and the default port is not forced.
        return calculateFullUrl(hostName, relativePath, false);
    }

    /**
     * Calculate the full url given a relative path
     * 
     * @param relativePath
     *        - relative path to resource
     * @param escapeFilename
     *        - answers the question 'should the url be escaped'
     * @return the full url
     */
    public static String calculateFullUrl(String relativePath, boolean escapeFilename)
    {
        // An empty host means the host is taken from the request context or from configuration.
        return calculateFullUrl("", relativePath, escapeFilename);
    }
    
    /**
     * Calculate the full url given a relative path
     * 
     * @param relativePath
     *        - relative path to resource
     * @return the full url
     */
    public static String calculateFullUrl(HttpServletRequest request, String relativePath)
    {
        return calculateFullUrl(request, relativePath, true);
    }

    /**
     * Calculate the full url given a relative path
     * 
     * @param relativePath
     *        - relative path to resource
     * @param escapeFileName
     *        - should we escape the filename?
     * @return the full url
     */
    public static String calculateFullUrl(HttpServletRequest request, String relativePath, boolean escapeFileName)
    {
        return calculateFullUrl(request, relativePath, escapeFileName, false);
    }
    
    /**
     * Calculate the full url given a relative path
     * 
     * @param relativePath
     *        - relative path to resource
     * @param escapeFileName
     *        - should we escape the filename?
     * @param includePortNum
     *        - should we include the port number?
     * @return the full url
     */
    public static String calculateFullUrl(HttpServletRequest request, String relativePath, boolean escapeFileName, boolean includePortNum)
    {
        // Construct a full url
        StringBuilder fullUrl = new StringBuilder();
        if (!relativePath.toLowerCase().startsWith(HTTP_PROTOCOL + PROTOCOL_SEPARATOR) && !relativePath.toLowerCase().startsWith(HTTPS_PROTOCOL + PROTOCOL_SEPARATOR))
        {
            // Uses the request's scheme, host and port, or configuration when the request is null.
            fullUrl.append(buildBaseUrl(request, false, null, includePortNum));
            if (!relativePath.startsWith("/"))
            {
                fullUrl.append("/");
            }
        }
        fullUrl.append(relativePath);
        if (escapeFileName)
        {
            return escapeRequestFileName(fullUrl.toString());
        }
        return fullUrl.toString();
    }
    
    /**
     * Returns the query string of the full URL
     * 
     * @param fullUrl
     * @return the query string
     */
    public static String getQueryString(String fullUrl)
    {
        // Everything after the first '?' is returned, including any fragment. The result has no
        // leading '?'.
        int indexOfQuestionMark = fullUrl.indexOf("?");
        if(indexOfQuestionMark == -1)
        {
            return "";
        }    
        
        return fullUrl.substring(indexOfQuestionMark + 1);
    }
    
    /**
     * Returns the request path (part of the url before ?)
     * 
     * @param fullUrl
     * @return requestString
     */
    public static String getRequestString(String fullUrl)
    {
        int indexOfQuestionMark = fullUrl.indexOf("?");		
        if(indexOfQuestionMark == -1)
    	{
            // Without a '?', the result is "" rather than the whole URL. getEncodedUri calls this
            // only when a '?' is present.
            return "";
    	}

    	return fullUrl.substring(0, indexOfQuestionMark);
    }

    /**
     * Sanitize URL input as URI
     * See http://www.ietf.org/rfc/rfc2396.txt
     * @param input Input to sanitize
     * @param defaultOutput Input to return if UrlUtil fails to sanitize the input
     * @return sanitized String
     */
    public static String sanitizeUrl(String input, String defaultOutput)
    {        
        if(StringUtil.isEmpty(input))
        {
            // Null and empty input are returned unchanged, not replaced by defaultOutput.
            return input;
        }
        
        URI uri = getURI(input);
        if (null != uri)
        {
            return uri.toString();
        }
        
        return defaultOutput;
    }
   
    public static URI getURI(String input)
    {
        try
        {
            if (!StringUtil.notEmpty(input))
            {
                return null;
            }
            // The input is trimmed, so surrounding whitespace does not make it fail the URI syntax
            // check.
            return new URI(input.trim());
        }
        catch (URISyntaxException e)
        {
            LogServiceFactory.getInstance().logError("Not a proper URI syntax as defined in http://www.ietf.org/rfc/rfc2396.txt", e);
        }
        return null;
    }
 
    public static String getProtocol(String path)
    {
        if (StringUtil.notEmpty(path))
        {
            // The prefix match is case-insensitive. The schemes that open a network path need
            // "://", while mailto and javascript need only ':'.
            path = path.trim().toLowerCase();
            if (path.startsWith(HTTP_PROTOCOL + PROTOCOL_SEPARATOR))
            {
                return HTTP_PROTOCOL;
            }
            else if (path.startsWith(HTTPS_PROTOCOL + PROTOCOL_SEPARATOR))
            {
                return HTTPS_PROTOCOL;
            }
            else if (path.startsWith(MAILTO_PROTOCOL + ":"))
            {
                return MAILTO_PROTOCOL;
            }
            else if (path.startsWith(JAVASCRIPT_PROTOCOL + ":"))
            {
                return JAVASCRIPT_PROTOCOL;
            }
        }
        return null;
    }
    
    /**
     * Get the relative or absolute URL of a content file in Blackboard based on it's storage
     * type and relation to a content.
     * 
     * @param content
     *      The content object the file is attached to (will return /webapps/ URLS if the file
     *      is relative to the content object).
     * @param cf
     *      The ContentFile we want the URL to
     */
    public static String getContentFileUrl(HttpServletRequest request, Content content, ContentFile cf)
    {
        String strURLToFile = "";
        if (cf.getStorageType() == AbstractContentFile.StorageType.CS)
        {
            String name = cf.getName();
            // Extract URL to be right of the : inside the name column
            // for CS files
            if (name.contains(":"))
            {
                // For content system files, everything after the last ':' in the stored name is
                // used as the path, unencoded. Names without ':' are encoded first with slashes
                // kept.
                strURLToFile = name.substring(name.lastIndexOf(":") + 1);
            }
            else
            {
                strURLToFile = encodePathSafeUrl(name);
            }

            strURLToFile = ContentSystemServiceExFactory.getInstance().getNavigationManager()
                    .getRelativeWebDAVURI(strURLToFile);
        }
        else
        {
            FileSystemService fss = FileSystemServiceFactory.getInstance();
            CourseContentFileManager cMgr = (CourseContentFileManager) fss.getFileManager(Content.DATA_TYPE);

            try
            {
                // The course id is regenerated with the course data type so the web root lookup
                // gets a typed Id.
                Id id = Id.generateId(Course.DATA_TYPE, content.getCourseId().toExternalString());
                strURLToFile = cMgr.getWebRootDirectory(id, content.getId()) + cf.getName();
            }
            catch (Exception e)
            {
                throw new NestedRuntimeException("Could not retrieve web root", e);
            }
            strURLToFile = UrlUtil.escapeContentFileUrl(request, strURLToFile);
        }

        return strURLToFile;
    }
    
    /**
     * Constructs the URL to the top frame to reload the bottom frame with the specified URL
     *
     * @param tabTabGroupId
     * @param bottomFrameUrl
     * @return Top frame URL
     */
    @Deprecated
    public static String getTopFrameRefreshUrl(String tabTabGroupId, String bottomFrameUrl)
    {
        return FramesetUtil.getTabTabGroupIdUrl(tabTabGroupId, bottomFrameUrl);
    }
    
    /**
     * Rebuild an existing full URL on the current base URL, keeping its host, path and query string.
     * User info and ref will be omitted. The makeSecure flag is not used.
     * 
     * @param fullUrl
     *            - full URL to be converted
     * @param makeSecure
     *            - unused
     * @return converted full URL
     * @throws MalformedURLException
     *             if fullUrl is not a full URL
     */
    public static String convertFullUrl(String fullUrl, boolean makeSecure)
        throws MalformedURLException
    {
        URL url = new URL(fullUrl);
        // The scheme, port, user info and reference of the input are dropped; only host, path and
        // query are kept. makeSecure has no effect.
        String result = calculateFullUrl(url.getHost(), makeSecure, url.getPath());
        return appendQueryParamStringToUrl(result, url.getQuery());
    }
    
    /**
     * @param fromPath for which the relative path is desired
     * @param toPath for which the relative path is desired
     * @return relative path from "from" to "to"
     */
    public static String getRelativePath(String fromPath, String toPath)
    {
        String fileSep = "/";

        // split drops trailing empty strings, so a trailing '/' does not affect the result. A
        // leading '/' produces a common empty first segment.
        String[] fromSplit = fromPath.split(fileSep);
        String[] toSplit = toPath.split(fileSep);

        int common = 0;
        for (; common < fromSplit.length && common < toSplit.length; common++)
        {
            if (!fromSplit[common].equals(toSplit[common]))
            {
                break;
            }
        }

        StringBuilder result = new StringBuilder();

        // from path needs a ../ for each item not in common with the to path
        for (int i = common; i < fromSplit.length; i++)
        {
            // One "../" per remaining from-segment. For example, from "a/b/c" to "a/x" gives
            // "../../x".
            result.append("..").append(fileSep);
        }

        // path to is the rest of the path added to the ../ we added from the from path
        for (int i = common; i < toSplit.length; i++)
        {
            // The first remaining to-segment is appended without a separator because the previous
            // "../" already ends in '/'.
            if (i == common)
            {
                result.append(toSplit[i]);
            }
            else
            {
                // do not prepend a separator if result is empty (this might happen when from and to path are identical)
                if (result.length() > 0)
                {
                    result.append(fileSep).append(toSplit[i]);
                }
                else
                {
                    result.append(toSplit[i]);
                }
            }
        }

        return result.toString();
    }
    
    public static void checkIsLocal(String serverurl, String checkurl)
        throws BbSecurityException
    {
        checkIsLocal(serverurl, checkurl, "");
    }
    
    /**
     * Checks whether the checkurl was constructed using the serverurl.
     * 
     * @param serverurl
     * @param checkurl
     * @throws BbSecurityException
     */
    public static void checkIsLocal(String serverurl, String checkurl, String urlParam) throws BbSecurityException
    {
        if (!isLocal(serverurl, checkurl))
        {
            SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();

            SecurityEvent ev = new SecurityEvent(SecurityEventCode.InvalidUrlRedirect, "exception");
            // The offending URL is recorded under the caller's parameter name before the
            // exception, so the security event carries it.
            ev.setRequestParameter(urlParam, checkurl);

            mgr.fireEvent(ev);

            throw new BbSecurityException();
        }
    }
    
    /**
     * checks that the checkurl is local
     * @param serverurl Server url that is supposed to be the local server name.
     * @param checkurl Url that needs to be checked as local or not.
     * @return true if the checkurl is local, false if it is external
     */
    public static boolean isLocal(String serverurl, String checkurl)
    {

        if (StringUtil.notEmpty(checkurl))
        {
            try
            {
                // In case there are empty spaces in the URL, need to replace with space code.
                // Otherwise, it would cause a URI Syntax exception.
                URI uri = new URI(StringUtil.replace(checkurl, " ", "%20"));
                // The scheme part are optional, only check the scheme for http and https
                String scheme = uri.getScheme();
                // A missing scheme is allowed, for relative or protocol-relative URLs. Any other
                // non-web scheme, such as javascript:, is not local.
                if (StringUtil.notEmpty(scheme) && !scheme.equalsIgnoreCase(HTTP_PROTOCOL) && !scheme.equalsIgnoreCase(HTTPS_PROTOCOL))
                {
                    return false;
                }
                String host = uri.getHost();
                if(StringUtil.notEmpty(host))
                {
                    int port = getPortNumber(uri);
                    List<Integer> validPorts = Arrays.asList(
                            new Integer[] { getFrontendPortNumber(HTTP_PROTOCOL), 
                                            getFrontendPortNumber(HTTPS_PROTOCOL),
                                            getAppserverPortNumber(HTTP_PROTOCOL),
                                            getAppserverPortNumber(HTTPS_PROTOCOL)
                                          });
                    // Host is compared case-insensitively to serverurl, which must therefore be a
                    // bare host name, not a URL.
                    return host.equalsIgnoreCase(serverurl) && validPorts.contains(port); 
                }
                else
                {
                    // Without a host, make sure the URL does not start with three or more slashes.
                    if (!INVALID_SLASHES_PATTERN.matcher(checkurl).find())
                    {
                        return true; 
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            catch (URISyntaxException uriExc)
            {
                // In case of URISyntax error, for security reason, we consider this external
                LogServiceFactory.getInstance().logDebug("Unexpected error", uriExc);
                return false;
            }
        }
        else
        {
            // empty url is local
            return true;
        }
    }

    private static final CacheKey VIHOST_LIST_KEY = new CacheKey("UrlUtil", "refreshVirtualHostList");

    /**
     * Refresh the list of virtual host names out of the default virtual installation and cache the list,
     * so we don't have to touch the database when we check a url for a redirect.
     *
     */
    public static void refreshVirtualHostList()
    {
        try
        {
            List<String> hostNameList = new ArrayList<String>();

            VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();
            VirtualInstallation vi = vMgr.getDefaultVirtualInstallation();
            VirtualHostDbLoader vhLoader = VirtualHostDbLoader.Default.getInstance();
            List<VirtualHost> hostList = vhLoader.loadAllByVirtualInstallationId(vi.getId());

            // The upper-case form is what isExternalUrl compares against, so every entry must be
            // upper-cased. LOCALHOST is always included.
            hostNameList.add("LOCALHOST");
            for (VirtualHost viHost : hostList)
            {
                // Call toUpperCase to make sure all host names are in the upper case format.
                // So, we may compare the names without worrying about the case.
                hostNameList.add(viHost.getHostname().toUpperCase());
            }

            String frontendHostName = getFrontEndHost().toUpperCase();
            // The frontend host is added only once, even if it is also a virtual host.
            if (!hostNameList.contains(frontendHostName))
            {
                hostNameList.add(frontendHostName);
            }

            CoreCache cache = CoreCache.getInstance();
            // Flushed before adding so the new list replaces the old one instead of sitting beside
            // it.
            cache.flushEntry(VIHOST_LIST_KEY);
            cache.addEntry(VIHOST_LIST_KEY, hostNameList);
        }
        catch (Exception exc)
        {
            // On failure the cache stays empty. isExternalUrl then treats every absolute URL as
            // not external.
            LogServiceFactory.getInstance().logError("Can't get virtual host information, the function of checking local url would not work",
                                           exc);
        }
    }
    
    /**
     * Check to see if an URL is external, trusting the Host header of the current request.
     * @param checkurl the url to check it is a local Blackboard installation
     * @return true if the passed URL targets a third party server, false otherwise
     */
    public static boolean isExternalUrlTrustHostHeader(String checkurl)
    {
        return isExternalUrl(checkurl, true);
    }

    /**
     * Check to see if an URL is external, without trusting the Host header of the current request.
     * @param checkurl the url to check it is a local Blackboard installation
     * @return true if the passed URL targets a third party server, false otherwise
     */
    public static boolean isExternalDoNotTrustHostHeader(String checkurl)
    {
        return isExternalUrl(checkurl, false);
    }

    /**
     * Check to see if an URL is external.  Will use the passed in value to
     * determine if we should trust the Host header or not.  This method will
     * return true if the host name of the url matches no known virtual host name and
     * either the Host header is not trusted, or it is trusted and does not match the host name of the url.
     * @param checkurl the url to check it is a local Blackboard installation
     * @param blindlyTrustHostHeader a flag of trusting the host header, should be true or false
     * @return true if the passed URL targets a third party server, false otherwise
     */
    protected static boolean isExternalUrl(String checkurl, final boolean blindlyTrustHostHeader)
    {
        // Only absolute or protocol-relative URLs are checked. Anything else is treated as local
        // and returns false.
        if (isAbsoluteURL(checkurl))
        {
            CoreCache cache = CoreCache.getInstance();
            Object obj = cache.getValue(VIHOST_LIST_KEY);

            if (null == obj)
            {
                // The list is filled lazily on first use. If the refresh fails, obj stays null.
                refreshVirtualHostList();
                obj = cache.getValue(VIHOST_LIST_KEY);
            }

            @SuppressWarnings("unchecked")
            List<String> hostNameList = null == obj ? null : (List<String>)obj;

            // If no host name list supplied, just say it is not an external URL
            // since it might be coming from the current server.
            if (CollectionUtils.notEmpty(hostNameList))
            {
                try
                {
                    // In case there are empty spaces in the URL, need to replace with space code.
                    // Otherwise, it would cause a URI Syntax exception.
                    final URI uri = new URI(StringUtil.replace(checkurl, " ", "%20"));

                    //determine if the request has a valid http(s) URL scheme or not
                    //return true for all cases of unrecognized schemes
                    if (notHttpScheme(uri.getScheme())) return true;

                    //try and match the target domain to a known host name
                    final String hostNameFromUrl = uri.getHost();
                    // An absolute URL with no host, such as "http:/x", gives a null host here and
                    // throws NullPointerException.
                    if (hostNameList.contains(hostNameFromUrl.toUpperCase()))
                    {
                        //if hostname is in host list then it's safe
                        return false;
                    }
                    else if (!blindlyTrustHostHeader)
                    {
                        //if we're not using the host header, then this is an external url
                        return true;
                    }
                    else
                    {
                        //check against the host header if its available
                        final Context ctx = ContextManagerFactory.getInstance().getContext();
                        // With the Host header trusted, a URL matching the current request's host
                        // is local. Without a request context, it is external.
                        return (!ctx.hasRequestContext() || !hostNameFromUrl.equalsIgnoreCase(ctx.getHostName()));
                    }
                }
                catch (URISyntaxException excURI)
                {
                    // Unparsable but absolute input counts as external.
                    return true; // it IS a URL but its target host cannot be determined
                }
            }
        }

        return false; // not a url
    }

    protected static boolean notHttpScheme(final String scheme)
    {
        return
                StringUtil.notEmpty(scheme) &&
                   !HTTP_PROTOCOL.equalsIgnoreCase(scheme) &&
                   !HTTPS_PROTOCOL.equalsIgnoreCase(scheme);
    }

    /** Get the the port number used in the request based on the http or https protocol.
     * @param uri the uri object to get the port number for.
     * @return the port number used to make the request
     */
    protected static int getPortNumber(URI uri)
    {
        int uriPort = uri.getPort();

        if (uriPort != -1)
        {
            return uriPort;
        }

        // No scheme is treated as http, so a URL with neither scheme nor port defaults to 80.
        String protocol = (null == uri.getScheme()) ? HTTP_PROTOCOL : uri.getScheme();
        return getDefaultPortNumber(protocol);
    }
    
    /**
     * Parse the query string and then return a proper encoded url query string value
     * 
     * @param queryString
     *            the query string to encode
     * @return the encoded query string without the leading '?' character
     */
    public static String getEncodedQueryParameter(String queryString)
    {
        // Decodes and re-encodes the query, so mixed or partial encoding comes out uniform.
        // Valueless and empty parameters are dropped, and the fragment is removed.
        return getQueryString(getParameterMapping(queryString));
    }
    
    
    /**
     *  Build a full encoded URI from the requested string and passed in query string.
     *  This could be used when a URI is being stored in the database so the database
     *  does not have to do the encoding work as well.
     *  
     *  @param urlFile full URI string
     */
    public static String getEncodedUri(String urlFile)
    {
        if (urlFile.contains("?"))
        {
            final StringBuilder sb = new StringBuilder();

            // The path keeps its slashes, and the query is normalized separately. Only the first
            // '?' is used for the split.
            sb.append(encodePathSafeUrl(getRequestString(urlFile))).append("?");
            sb.append(getEncodedQueryParameter(getQueryString(urlFile)));

            return sb.toString();
        }
        
        /*
        no query string, just return the full URI string encoded
         */
        return encodePathSafeUrl(urlFile);
    }
    
    /**
     * Is the URI path relative or not.
     * @param uriPath The path to check for relativeness in the form of /xyz/../
     * @return true if the path is relative or false if it is not.
     */
    public static boolean isPathRelative(String uriPath)
    {
        if(StringUtil.isEmpty(uriPath))
        {
            return false;
        }
        
        try
        {
            StringTokenizer tkn = new StringTokenizer(uriPath, String.valueOf('/'));
            String path;
            while(tkn.hasMoreTokens())
            {
                path = tkn.nextToken();
                // Only a whole ".." segment counts, so "a..b" is not relative.
                if(path.equals(".."))
                {
                    return true;
                }
            }
        }
        catch (Exception excReadPath)
        {
            String msg = String.format("Failure parsing path [%s]", uriPath);
            LogServiceFactory.getInstance().logError(msg, excReadPath);
        }
        return false;
    }
    
    /**
     * Encode query string values and return the encoded URI
     * 
     * @param uri
     * @param params
     * @return the uri with the encoded values of the params appended to it.
     */
    public static String getUriWithEncodedParameters(String uri, String... params)
    {
        String result = uri;
        String paramValue = "";
        
        for (String param : params)
        {
            //read the current value of the parameter
            paramValue = getRequestParameter(result, param);
            //use the result url to remove more than one encoded parameter if needed
            result = UrlUtil.removeParametersFromUrl(result, param);
            result = UrlUtil.addParameterToUrl(result, param, paramValue, true);
        }

        return result;
    }
    
    /**
     * Extracts the host returned from the URI string provided
     * @param urlStr string representation of a url to provide the host name from
     * @return hostName
     * @throws URISyntaxException
     */
    public static String extractHostFromUrl(final String urlStr) throws URISyntaxException
    {
        // Returns null for URIs without a host, such as relative paths or "mailto:".
        return new URI(urlStr).getHost();
    }

    /**
     * Empties the cache entry containing a list of the virtual hosts.
     * This is only useful for tests which create and remove virtual hosts within the same test jvm instance.
     */
    @VisibleForTesting
    public static void emptyVirtualHostCache()
    {
        CoreCache.getInstance().flushEntry(VIHOST_LIST_KEY);
    }

}
