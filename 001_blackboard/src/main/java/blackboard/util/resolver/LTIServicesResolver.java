/*
 * Resolves LTI 2.0 service variables to full URLs built from the current request context: the
 * course id, the content id, and the tool proxy GUID reached through the content's LTI placement
 * and message. resolve first filters on the attribute shape. It then reads the context, loads the
 * placement by content handler, and chooses a URL by object name. Persistence failures come back
 * as unchecked exceptions.
 */
package blackboard.util.resolver;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.LTIMessageDAO;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

/**
 * Resolver which supplies the URLs of the LTI 2.0 services for the current content item
 */
public class LTIServicesResolver implements ResolverComponent {

	/**
	 * The first four keys are stored lowercased, while "Result" is kept as written.
	 */
	private final static String[] DEFAULT_KEYS = {"ToolConsumerProfile".toLowerCase(), "ToolProxy".toLowerCase(), "ToolProxyBinding".toLowerCase(), "LtiLink".toLowerCase(), "Result"};

	private final String[] _keys = DEFAULT_KEYS;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKeys()
	{
		return _keys;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String resolve(String method, String[] attributes) {

		// Context lookups and the placement load run only for LTI URL variables, and fail if the
		// context has no course. attributes must be ["LTI-2p0", objectName, ...] with method "url" or
		// "custom.url", matched case-insensitively.
		if (!isLTICustomUrlVariable(method, attributes)) {
			return null;
		}
		Id contentIdValue = ContextManagerFactory.getInstance().getContext().getContentId();
		// Both a content id and a loaded content object are required, otherwise null is returned
		// before any lookup.
		if (contentIdValue == null || ContextManagerFactory.getInstance().getContext().getContent() == null) {
			return null;
		}
		String contentId = contentIdValue.toExternalString();
		String contextId = ContextManagerFactory.getInstance().getContext().getCourseId().getExternalString();

		try {

			String contentHandler = ContextManagerFactory.getInstance().getContext().getContent().getContentHandler();
			BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByContentHandle(contentHandler);
			// A content handler with no placement yields null rather than an error.
			if (placement == null) {
				return null;
			}
			Id messageId = placement.getLtiMessageId();
			// The GUID lookup runs before the switch, so every object name, including
			// ToolConsumerProfile and Result, needs a stored message.
			String toolProxyGuid = LTIMessageDAO.Factory.getInstance().loadById(messageId).getToolProxy().getToolProxyGuid();

			String objectName = attributes[1];

			// Unlike the prefix check, this match is case-sensitive, so "toolproxy" falls through
			// to default.
			switch (objectName) {
				case "ToolConsumerProfile": {
					String templateSuffix = "LTI-2p0";
					return BasicLTILauncher.buildProfileUrl(templateSuffix);
				}
				case "ToolProxy": {
					return UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/toolsettings/toolproxy/" + toolProxyGuid);
				}
				case "ToolProxyBinding": {
					return UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/toolsettings/toolbinding/" + contextId);
				}
				case "LtiLink": {
					return UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/toolsettings/link/" + contentId);
				}
				case "Result": {
					// The "{sourcedId}" placeholder stays in the URL unsubstituted.
					return UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/result/{sourcedId}");
				}
				default:
					// Unknown names are returned verbatim, for example ["LTI-2p0", "Foo"] resolves
					// to "Foo".
					return objectName;
			}

		} catch (PersistenceException ex) {
			// resolve declares no checked exceptions, so a PersistenceException is wrapped.
			throw new RuntimeException(ex);
		}
	}

	private boolean isLTICustomUrlVariable(String method, String[] attributes) {
		// The length check guarantees that attributes[1] exists for the switch, and method must be
		// non-null because equalsIgnoreCase is called on it.
		return (attributes != null && attributes.length > 1) && attributes[0].equalsIgnoreCase("LTI-2p0") && (StringUtil.notEmpty(attributes[1]))
				&& (method.equalsIgnoreCase("url") || (method.equalsIgnoreCase("custom.url")));
	}

}
