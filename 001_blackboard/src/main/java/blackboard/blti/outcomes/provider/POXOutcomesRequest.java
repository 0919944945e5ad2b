/*
 * Builds, sends and checks three outcomes requests for one sourced id: read a result, replace it
 * with a score, or delete it. Each send fills a template from OutcomesTemplates with the sourced
 * id, the score when there is one, and a fresh message identifier. It then sends the template text
 * over an HttpOutcomesConnection and parses the reply as a POXResponse. It throws
 * POXFailureException unless the reply's status is SUCCESS. The message identifier factory is one
 * static field shared by every request, so replacing it changes the identifiers of all later
 * sends.
 */
package blackboard.blti.outcomes.provider;

import blackboard.blti.outcomes.NoPOXDataException;
import blackboard.blti.outcomes.templates.OutcomeTemplate;
import blackboard.blti.outcomes.templates.OutcomesTemplates;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;

import net.oauth.OAuthException;

public class POXOutcomesRequest {
	/**
	 * Supplies the value written into a request's messageIdentifier field; each send calls it
	 * once.
	 */
	public static interface MessageIdentifierFactory {
		public abstract String getNextIdentifier();
	}

	public static class UUIDMessageIdentifierFactory implements MessageIdentifierFactory {
		@Override
		public String getNextIdentifier() {
			return UUID.randomUUID().toString();
		}
	}
	
	/**
	 * Defaults to random UUID strings; read at every send by all three request types.
	 */
	protected static MessageIdentifierFactory _messageIdentifierFactory = new UUIDMessageIdentifierFactory();
	
	public static void setMessageIdentifierFactory(MessageIdentifierFactory msgIdFactory) {
		// This null check runs only when JVM assertions are enabled.
		assert null != msgIdFactory;
		_messageIdentifierFactory = msgIdFactory;
	}
	
	// Factory methods
	
	public static ReadResultRequest newReadResult(String sourcedId) {
		return new ReadResultRequest(sourcedId);
	}

	/**
	 * Constructors are private, so these methods are the only way to create requests; the
	 * arguments are stored as given and used only when send runs.
	 */
	public static ReplaceResultRequest newReplaceResult(String sourceId, double score) throws IllegalArgumentException {
		return new ReplaceResultRequest(sourceId, score);
	}
	
	public static DeleteResultRequest newDeleteResult(String sourcedId) {
		return new DeleteResultRequest(sourcedId);
	}

	protected void setMessageIdentifier(OutcomeTemplate template) {
		template.set("messageIdentifier", _messageIdentifierFactory.getNextIdentifier());
	}

	/**
	 * Any status other than SUCCESS becomes a POXFailureException carrying the status and its
	 * description, which is an empty string when the tag is absent; this includes UNKNOWN for a
	 * missing or unrecognised code.
	 */
	protected void checkResponse(POXResponse poxResponse) throws POXFailureException {
		if (!POXResponse.Status.SUCCESS.equals(poxResponse.getStatus())) {
			throw new POXFailureException(poxResponse.getStatus(), poxResponse.getStatusDescription());
		}
	}
	
	public static final class ReadResultRequest extends POXOutcomesRequest {
		private String _sourcedId;
		
		private ReadResultRequest(String sourcedId) {
			_sourcedId = sourcedId;
		}
		
		public Double send(HttpOutcomesConnection connection) throws IOException, OAuthException, POXFailureException, NoPOXDataException {
			// The template is filled here and the request keeps only its constructor arguments, so
			// send can be repeated and each call gets a new message identifier.
			OutcomeTemplate readResult = OutcomesTemplates.get().getReadResultTemplate();

			readResult.set("sourcedId", _sourcedId);
			setMessageIdentifier(readResult);

			// Parsing the reply into a POXResponse may throw NoPOXDataException before any status
			// is read.
			POXResponse poxResponse = new POXResponse(connection.send(readResult.toString()));

			// The status is checked before the score is read, so a failed reply never yields a
			// value.
			checkResponse(poxResponse);

			// The response may carry no score
			BigDecimal score = poxResponse.getScore();
			return null == score ? null : score.doubleValue();
		}
	}

	public static final class ReplaceResultRequest extends POXOutcomesRequest {
		private String _sourcedId;
		private double _score;
		
		private ReplaceResultRequest(String sourcedId, double score) {
			_sourcedId = sourcedId;
			_score = score;
		}
		
		public Double send(HttpOutcomesConnection connection) throws IOException, OAuthException, POXFailureException, NoPOXDataException {
			OutcomeTemplate replaceResult = OutcomesTemplates.get().getReplaceResultTemplate();

			replaceResult.set("sourcedId", _sourcedId);
			// Double.toString writes a score of 85 as "85.0" and 0.5 as "0.5"; that text goes into
			// the score field.
			replaceResult.set("score", Double.toString(_score));
			setMessageIdentifier(replaceResult);

			POXResponse poxResponse = new POXResponse(connection.send(replaceResult.toString()));

			checkResponse(poxResponse);

			// The response may carry no score
			BigDecimal score = poxResponse.getScore();
			// As with a read, the score is taken from the reply's textString and is null when that
			// text is absent or empty.
			return null == score ? null : score.doubleValue();
		}
	}

	public static final class DeleteResultRequest extends POXOutcomesRequest {
		private String _sourcedId;
		
		private DeleteResultRequest(String sourcedId) {
			_sourcedId = sourcedId;
		}
		
		public void send(HttpOutcomesConnection connection) throws IOException, OAuthException, POXFailureException, NoPOXDataException {
			OutcomeTemplate deleteResult = OutcomesTemplates.get().getDeleteResultTemplate();

			deleteResult.set("sourcedId", _sourcedId);
			setMessageIdentifier(deleteResult);

			POXResponse poxResponse = new POXResponse(connection.send(deleteResult.toString()));

			// Nothing is returned; success shows only as checkResponse not throwing.
			checkResponse(poxResponse);
		}
	}
}
