/*
 * Resolves the consumer key and secret used to check LTI requests, starting from course content, a
 * placement handle, a placement id or a consumer key. The content, handle and id paths lead into
 * getSecretForPlacement or getSecretForBasicLTILink. Those require an Approved domain config,
 * first try the domain's key and secret after URL rewriting, and then fall back to the placement's
 * or link's own credentials. A candidate is dropped when a key to validate is given and does not
 * match it. Refusals raised as UnsupportedOperationException or KeyNotFoundException are logged at
 * debug and produce a null result.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.BasicLTIProviderCredPermission;
import blackboard.data.blti.BasicLTIProviderCredential;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.BasicLTIProviderCredPermissionDAO;
import blackboard.persist.blti.BasicLTIProviderCredentialDAO;
import blackboard.platform.blti.BasicLTIContentManager;
import blackboard.platform.blti.BasicLTIContentManagerFactory;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIKeySecretResolver;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.blti.ResolvedKeySecret;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link BasicLTIKeySecretResolver}.
 */
public class BasicLTIKeySecretResolverImpl implements BasicLTIKeySecretResolver
{
    /*
     * (non-Javadoc)
     * 
     * @see
     * blackboard.platform.blti.BasicLTIKeySecretResolver#resolveByCourseContentId
     * (blackboard.persist.Id, boolean, java.lang.String)
     */
    @Override
    public ResolvedKeySecret resolveByCourseContentId(Id courseContentId, boolean requiresGrading, String consumerKeyToValidate) throws PersistenceException,
            URISyntaxException
    {
        // Stays null when any check below refuses, so the method returns null instead of throwing
        // for refusals.
        ResolvedKeySecret resolvedKeySecret = null;
        try
        {
            // If secrets require grading and global grades are off, all grade
            // requests will fail.
            checkGlobalAllowGrades(requiresGrading);

            // The content's handler decides the path: a BasicLTI link resolves through its URL's
            // domain, and any other handler resolves through the placement registered for that
            // handle.
            String contentHandler = CourseContentManagerFactory.getInstance().getContentHandler(courseContentId);

            BasicLTIDomainConfigManager bltiConfigManager = BasicLTIDomainConfigManagerFactory.getInstance();
            if (ContentHandlerInfo.BasicLTI.getHandle().equals(contentHandler))
            {
                // special case for BasicLTI link: no placement to worry
                // about, so
                // we get the secret indirectly from the domain config -
                // which is
                // already loaded by url domain. No way to check grading
                // permission.
                resolvedKeySecret = getSecretForBasicLTILink(bltiConfigManager, consumerKeyToValidate, courseContentId);
            }
            else
            {
                resolvedKeySecret = getSecretForPlacementByContentHandle(bltiConfigManager, consumerKeyToValidate, contentHandler, requiresGrading);
            }
        }
        catch (UnsupportedOperationException usoe)
        {
            // Catches the global grading refusal and other refusals that escape the helpers; the
            // id is formatted so a null id can still be logged.
            String contentIdString = (courseContentId != null) ? courseContentId.toExternalString() : "<null>";
            LogServiceFactory.getInstance().logDebug("Error resolving credentials by contentId: " + contentIdString, usoe);
        }

        // The resource link flag is set only on the content and handle paths; resolveByPlacementId
        // and resolveByConsumerKey never set it.
        addResourceLinkFlagIfSet(resolvedKeySecret);

        return resolvedKeySecret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * blackboard.platform.blti.BasicLTIKeySecretResolver#resolveByConsumerKey
     * (java.lang.String)
     */
    @Override
    public List<ResolvedKeySecret> resolveByConsumerKey(String consumerKey)
    {
        BasicLTIProviderCredentialDAO credDAO = BasicLTIProviderCredentialDAO.getInstance();
        BasicLTIProviderCredPermissionDAO permDAO = BasicLTIProviderCredPermissionDAO.getInstance();

        List<ResolvedKeySecret> keySecrets = new ArrayList<ResolvedKeySecret>();
        // Every stored credential with this key gives one entry, so the list is empty when none
        // match and can hold several when the key is shared.
        List<BasicLTIProviderCredential> credentials = credDAO.loadByKey(consumerKey);
        for (BasicLTIProviderCredential credential : credentials)
        {
            List<BasicLTIProviderCredPermission> perms = permDAO.loadByProviderCredentialId(credential.getId());
            Map<String, Object> props = new HashMap<String, Object>();
            // callbackPermissions is added only when the credential has permissions; otherwise the
            // property is absent rather than an empty list.
            if (!perms.isEmpty())
            {
                List<String> permStrings = new ArrayList<String>(perms.size());
                for (BasicLTIProviderCredPermission perm : perms)
                {
                    permStrings.add(perm.getPermission());
                }
                props.put("callbackPermissions", permStrings);
            }

            // Each entry records the credential's domain as launchHost and its key as
            // launchConsumerKey, the same properties the placement and link paths set.
            props.put("launchHost", credential.getDomain());
            props.put("launchConsumerKey", credential.getKey());

            keySecrets.add(new ResolvedKeySecret(credential.getKey(), credential.getSecret(), props));
        }

        return keySecrets;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * blackboard.platform.blti.BasicLTIKeySecretResolver#resolveByPlacementHandle
     * (java.lang.String, java.lang.String)
     */
    @Override
    public ResolvedKeySecret resolveByPlacementHandle(String placementHandle, String consumerKeyToValidate) throws PersistenceException, URISyntaxException
    {
        BasicLTIDomainConfigManager bltiConfigManager = BasicLTIDomainConfigManagerFactory.getInstance();

        ResolvedKeySecret resolvedKeySecret = null;
        try
        {
            // A handle that belongs to a ContentHandler placement makes the helper throw
            // UnsupportedOperationException; it is caught here and yields null.
            resolvedKeySecret = getSecretForPlacementByHandle(bltiConfigManager, consumerKeyToValidate, placementHandle);
        }
        catch (UnsupportedOperationException usoe)
        {
            LogServiceFactory.getInstance().logDebug("Error resolving credentials by placement handle: " + placementHandle, usoe);
        }

        addResourceLinkFlagIfSet(resolvedKeySecret);

        return resolvedKeySecret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * blackboard.platform.blti.BasicLTIKeySecretResolver#resolveByPlacementId
     * (blackboard.persist.Id, java.lang.String)
     */
    @Override
    public ResolvedKeySecret resolveByPlacementId(Id placementId, String consumerKeyToValidate) throws PersistenceException, URISyntaxException
    {
        BasicLTIDomainConfigManager bltiConfigManager = BasicLTIDomainConfigManagerFactory.getInstance();
        BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadById(placementId, false);

        // Grading is never required on this path, nothing is caught here, and the resource link
        // flag is not added. Any exception from loading the placement reaches the caller.
        return getSecretForPlacement(placement, bltiConfigManager, consumerKeyToValidate, false);

    }

    /*
     * @throws URISyntaxException If unable to obtain the domain from the link's
     * url.
     */
    private ResolvedKeySecret getSecretForBasicLTILink(BasicLTIDomainConfigManager bltiConfigManager, String consumerKey, Id contentId)
            throws PersistenceException, URISyntaxException
    {
        ResolvedKeySecret returnKeySecret = null;

        try
        {
            BasicLTIContentManager bltiContentManager = BasicLTIContentManagerFactory.getInstance();
            BasicLTIContent ltiLink = bltiContentManager.loadById(contentId);

            String url = ltiLink.getUrl();
            // A malformed link URL throws URISyntaxException, which is not caught and reaches the
            // caller.
            URI uri = new URI(url);
            String host = uri.getHost();

            // A host with no domain config throws KeyNotFoundException, which the catch below
            // turns into a null result.
            BasicLTIDomainConfig domainConfig = bltiConfigManager.loadByDomain(host);
            checkDomainAvailable(domainConfig);

            String key = domainConfig.getKey();
            String secret = domainConfig.getSecret();

            // The domain's rewritten key and secret take precedence; the link's own credential is
            // used only when rewriting yields nothing usable.
            returnKeySecret = rewriteSecret(url, key, secret, consumerKey);
            if (returnKeySecret == null)
            {
                BasicLTILinkCredential linkCred = bltiContentManager.loadCredentialsForLink(ltiLink.getId());

                String linkKey = linkCred.getKey();
                // The link credential is accepted when no key is to be validated or the keys
                // match. Unlike the placement path, its key and secret are not checked for
                // emptiness.
                if (consumerKey == null || consumerKey.equals(linkKey))
                {
                    returnKeySecret = new ResolvedKeySecret(linkKey, linkCred.getSecret(), null);
                }
            }
            if (returnKeySecret != null)
            {
                // launchHost is the host of the link URL, and launchConsumerKey is whichever key
                // was finally chosen.
                returnKeySecret.setProperty("launchHost", host);
                returnKeySecret.setProperty("launchConsumerKey", returnKeySecret.getKey());
            }
        }
        catch (KeyNotFoundException | UnsupportedOperationException err)
        {
            String contentIdString = (contentId != null) ? contentId.toExternalString() : "<null>";
            LogServiceFactory.getInstance().logDebug("Error resolving credentials by contentId: " + contentIdString, err);
        }

        return returnKeySecret;
    }

    /*
     * @throws URISyntaxException If unable to obtain the domain from the
     * placement's url.
     */
    private ResolvedKeySecret getSecretForPlacementByContentHandle(BasicLTIDomainConfigManager bltiConfigManager, String consumerKey, String contentHandler,
            boolean requiresGrading) throws PersistenceException, URISyntaxException
    {
        try
        {
            // A handler with no placement throws KeyNotFoundException, which is logged below, and
            // the method returns null.
            BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByContentHandle(contentHandler);
            return getSecretForPlacement(placement, bltiConfigManager, consumerKey, requiresGrading);
        }
        catch (KeyNotFoundException knfe)
        {
            // there's just a handler for this course content id.
            // NOTE: ideally we would have something other than exceptions to
            // fall back on here.
            LogServiceFactory.getInstance().logDebug("Error resolving credentials by content handle: " + contentHandler, knfe);
        }
        return null;
    }

    /*
     * @throws URISyntaxException If unable to obtain the domain from the
     * placement's url.
     */
    private ResolvedKeySecret getSecretForPlacementByHandle(BasicLTIDomainConfigManager bltiConfigManager, String consumerKey, String handle)
            throws URISyntaxException
    {
        try
        {
            BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByHandle(handle);
            // ContentHandler placements can only be resolved through course content, so lookup by
            // handle refuses them.
            if (placement.getType() == BasicLTIPlacement.Type.ContentHandler)
            {
                throw new UnsupportedOperationException("ContentHandler placements cannot have their key and secret resolved by handle.");
            }
            return getSecretForPlacement(placement, bltiConfigManager, consumerKey, false);
        }
        catch (KeyNotFoundException knfe)
        {
            // there's just not a handler; we need something besides exceptions
            // to fall back on for this
            LogServiceFactory.getInstance().logDebug("Error resolving credentials by placement handle: " + handle, knfe);
            return null;
        }
    }

    /*
     * @throws URISyntaxException if unable to obtain the domain from the
     * placement's url.
     */
    private ResolvedKeySecret getSecretForPlacement(BasicLTIPlacement placement, BasicLTIDomainConfigManager bltiConfigManager, String consumerKey,
            boolean requiresGrading) throws URISyntaxException
    {
        ResolvedKeySecret returnKeySecret = null;

        if (placement != null)
        {
            try
            {
                // The grading check runs before the domain config is loaded, so a placement that
                // does not allow grading is refused without reading the config.
                checkPlacementAllowGrades(placement, requiresGrading);

                BasicLTIDomainConfig config = bltiConfigManager.loadById(placement.getBasicLTIDomainConfigId());
                checkDomainAvailable(config);

                String url = placement.getUrl();
                URI uri = new URI(url);
                String host = uri.getHost();
                String key = config.getKey();
                String secret = config.getSecret();
                // The domain key and secret win if rewriting yields a complete pair that matches;
                // otherwise the placement's own pair is tried.
                returnKeySecret = rewriteSecret(url, key, secret, consumerKey);
                if (returnKeySecret == null)
                {

                    String placementKey = placement.getKey();
                    String placementSecret = placement.getSecret();

                    // The placement pair is used only when both parts are non-empty and either no
                    // key is to be validated or the keys match.
                    if (StringUtil.notEmpty(placementKey) && StringUtil.notEmpty(placementSecret) && (consumerKey == null || consumerKey.equals(placementKey)))
                    {
                        returnKeySecret = new ResolvedKeySecret(placementKey, placementSecret, null);
                    }

                }
                if (returnKeySecret != null)
                {
                    returnKeySecret.setProperty("launchHost", host);
                    returnKeySecret.setProperty("launchConsumerKey", returnKeySecret.getKey());
                }
            }
            catch (KeyNotFoundException | UnsupportedOperationException err)
            {
                LogServiceFactory.getInstance().logDebug("Error resolving credentials for placement.", err);
            }
        }

        return returnKeySecret;
    }

    private ResolvedKeySecret rewriteSecret(String url, String key, String secret, String consumerKey)
    {
        BasicLTIParameterFilterHelper filter = BasicLTIParameterFilterHelper.Factory.getInstance();
        // The URL is rewritten first, and the key and secret are each rewritten against the
        // rewritten URL, not the original.
        String rewrittenUrl = filter.rewriteUrl(url);
        String rewrittenKey = filter.rewriteKey(rewrittenUrl, key);
        String rewrittenSecret = filter.rewriteSecret(rewrittenUrl, secret);

        ResolvedKeySecret returnSecret = null;

        // Returns null when either rewritten value is empty or the key does not match the one
        // being validated, which makes callers fall back to the placement or link credentials.
        if (StringUtil.notEmpty(rewrittenKey) && StringUtil.notEmpty(rewrittenSecret) && (consumerKey == null || consumerKey.equals(rewrittenKey)))
        {
            // Determine if the domain key / secret has been re-written.

            returnSecret = new ResolvedKeySecret(rewrittenKey, rewrittenSecret, null);
        }

        return returnSecret;
    }

    private void checkDomainAvailable(BasicLTIDomainConfig config)
    {
        // Only Approved passes; any other status, including null, throws and is turned into a null
        // result by the callers.
        if (!BasicLTIDomainConfig.Status.Approved.equals(config.getStatus()))
        {
            throw new UnsupportedOperationException("Domain is not currently authorized to post back to Learn.");
        }
    }

    private void checkGlobalAllowGrades(boolean requiresGrading)
    {
        // Applies only when grading is required; with global grading off, every grading request is
        // refused before any lookup.
        if (requiresGrading && !BasicLTIGlobalSettingsManagerFactory.getInstance().isGradingEnabled())
        {
            throw new UnsupportedOperationException("LTI Grade callbacks are currently disabled");
        }
    }

    private void checkPlacementAllowGrades(BasicLTIPlacement placement, boolean requiresGrading)
    {
        // Applies only when grading is required, and then rejects placements that do not allow
        // grading.
        if (requiresGrading && !placement.isAllowGrading())
        {
            String msg = "Content is not configured to receive grades (placement does not allow grading)";
            throw new UnsupportedOperationException(msg);
        }
    }

    private void addResourceLinkFlagIfSet(ResolvedKeySecret keySecret)
    {
        if (keySecret != null)
        {
            // A null result is left unchanged, so failed resolutions stay null.
            keySecret.setProperty("isResolvedByResourceLink", Boolean.TRUE);
        }
    }
}
