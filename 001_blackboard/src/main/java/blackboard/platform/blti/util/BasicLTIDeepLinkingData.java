/*
 * Carries the context of a deep-linking request (course, optional content, position, window flags,
 * placement and nonce). getDataString turns it into a single "::"-separated string, and
 * parseDataString turns that string back into an object. The string holds exactly seven fields in
 * a fixed order, and parsing rejects any other shape with IllegalArgumentException.
 */
package blackboard.platform.blti.util;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

public class BasicLTIDeepLinkingData {

	private final Id _courseId;
	private final Id _contentId;
	private final Integer _position;
	private final Boolean _newWindow;
	private final Boolean _fromUltra;
	private final Id _placementId;
	private final String _nonce;

	public BasicLTIDeepLinkingData(Id courseId, Id contentId,
			Integer position, Boolean newWindow, Boolean fromUltra, Id placementId, String nonce) {
		super();
		_courseId = courseId;
		_contentId = contentId;
		_position = position;
		_newWindow = newWindow;
		_fromUltra = fromUltra;
		_placementId = placementId;
		_nonce = nonce;
	}
	
	public static BasicLTIDeepLinkingData parseDataString(String data) {
		String[] returnData = null;
		if (StringUtil.notEmpty(data)) {
			// The -1 limit keeps trailing empty fields, so "C::::::false::true::P::" with its
			// empty nonce still splits into seven parts instead of six. Any field that itself
			// contains "::" adds parts and fails the length check.
			returnData = data.split("::", -1);

			if (returnData.length == 7) {
				try {
					Id courseId = Id.generateId(Course.DATA_TYPE, returnData[0]);
					Id contentId = StringUtil.notEmpty(returnData[1]) ? Id.generateId(Content.DATA_TYPE, returnData[1]) : null;
					// An empty position becomes -1, so a null position written by getDataString
					// comes back as -1, not null. A non-numeric value throws
					// NumberFormatException, which is itself an IllegalArgumentException.
					Integer position = StringUtil.notEmpty(returnData[2]) ? Integer.valueOf(returnData[2]): -1;
					// Only the exact text "true" gives true; "TRUE", "" or "null" all give false.
					Boolean newWindow = returnData[3].equals("true");
					Boolean fromUltra = returnData[4].equals("true");
					Id placementId = Id.generateId(BasicLTIPlacement.DATA_TYPE, returnData[5]);
					// An empty nonce is replaced with "NoNonce", so a parsed object never holds an
					// empty nonce.
					String nonce = StringUtil.notEmpty(returnData[6]) ? returnData[6]: "NoNonce";
					return new BasicLTIDeepLinkingData(courseId, contentId, position, newWindow, fromUltra, placementId, nonce);
				} catch (PersistenceException pe) {
					throw new IllegalArgumentException("Invalid return data");
				}
			}
		}
		throw new IllegalArgumentException("Invalid return data");
	}
	
	/**
	 * @return the courseId
	 */
	public Id getCourseId() {
		return _courseId;
	}

	/**
	 * @return the contentId
	 */
	public Id getContentId() {
		return _contentId;
	}

	/**
	 * @return the position
	 */
	public Integer getPosition() {
		return _position;
	}

	/**
	 * @return the newWindow
	 */
	public Boolean getNewWindow() {
		return _newWindow;
	}

	/**
	 * @return the fromUltra
	 */
	public Boolean getFromUltra() {
		return _fromUltra;
	}

	/**
	 * @return the placementId
	 */
	public Id getPlacementId() {
		return _placementId;
	}

	/**
	 * @return the nonce
	 */
	public String getNonce() {
		return _nonce;
	}

	/**
	 * The field order matches parseDataString. courseId and placementId are dereferenced here and
	 * must not be null, while a null content or position is written as an empty field.
	 */
	public String getDataString() {
		return String.format("%s::%s::%s::%s::%s::%s::%s", 
				_courseId.toExternalString(), 
				(_contentId != null ? _contentId.toExternalString():""), 
				(_position != null ?_position.toString():""), _newWindow, 
				_fromUltra, _placementId.toExternalString(), _nonce);
	}
}
