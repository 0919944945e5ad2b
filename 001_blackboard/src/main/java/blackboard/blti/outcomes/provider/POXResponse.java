/*
 * Reads an outcomes reply document: it maps the imsx_codeMajor text to a Status and exposes the
 * imsx_description text and the textString score. All three getters look their tag up through
 * POXDocument.getTagValue and treat a missing tag as absent rather than as an error.
 */
package blackboard.blti.outcomes.provider;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.POXDocument;

import java.math.BigDecimal;

public class POXResponse extends POXDocument {
	public POXResponse(String pox) throws NoPOXDataException {
		super(pox);
	}

	public enum Status {
		SUCCESS,
		FAILURE,
		UNSUPPORTED,
		UNKNOWN
	}

	public Status getStatus() {
		String status = getTagValue("imsx_codeMajor", false);

		// Matching is exact and case-sensitive, so "Success" or a missing tag gives UNKNOWN.
		if ("success".equals(status)) {
			return Status.SUCCESS;
		} else if ("failure".equals(status)) {
			return Status.FAILURE;
		} else if ("unsupported".equals(status)) {
			return Status.UNSUPPORTED;
		}

		return Status.UNKNOWN;
	}

	public String getStatusDescription() {
		String statusDescription = getTagValue("imsx_description", false);

		return (null == statusDescription) ? "" : statusDescription;
	}

	public BigDecimal getScore() throws NumberFormatException {
		String score = getTagValue("textString", false);

		// An absent or empty score yields null; text such as "0.85" becomes BigDecimal 0.85, while
		// non-numeric text throws NumberFormatException.
		if ((null != score) && (score.length() > 0)) {
			return new BigDecimal(score);
		}

		return null;
	}
}
