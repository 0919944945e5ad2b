/*
 * Turns a "resourcelink" variable into an ISO-8601 instant string taken from a content item's
 * start, end or gradebook due date, or into null. resolve tries four method names in turn through
 * the is* predicates. Each predicate matches the name case-insensitively and also checks that the
 * dates it needs are non-null, so the formatting lines never receive a null date. The course
 * membership only affects the submission end date.
 */
package blackboard.util.resolver;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * Resolver for the 'resourcelink' keys, giving availability and submission dates of a content item
 */
public class LTIResourceLinkResolver implements ResolverComponent {

	private final static String[] DEFAULT_KEYS = {"resourcelink"};

	private Content _content = null;
	private CourseMembership _cm = null;

	private final String[] _keys;

	public LTIResourceLinkResolver(Content content, CourseMembership cm)
	{
		this(DEFAULT_KEYS, content, cm);
	}

	/**
	 * Keys passed here replace the default "resourcelink" key and are stored as given.
	 */
	public LTIResourceLinkResolver(String[] keys, Content content, CourseMembership cm) {
		super();
		_keys = keys;
		_content = content;
		_cm = cm;
	}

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

		// Without content every method resolves to null, and attributes are never read.
		if (_content != null) {

			if (isAvailableStartDateTime(method)) {
				return DateTimeFormatter.ISO_INSTANT.format(_content.getStartDate().toInstant());
			}

			if (isAvalableEndDateTime(method)) {
				return DateTimeFormatter.ISO_INSTANT.format(_content.getEndDate().toInstant());
			}

			// The submission start reports the content start date, and only when a gradebook due
			// date also exists.
			if (isSubmissionStartDateTime(method)) {
				return DateTimeFormatter.ISO_INSTANT.format(_content.getStartDate().toInstant());
			}

			if (isSubmissionEndDateTime(method)) {
				Integer dueDateException = _cm.getDueDateException();
				Calendar dueDate = Calendar.getInstance();
				dueDate.setTime(_content.getGradebookItem().getDueDate().getTime());
				// The exception is added as seconds: a due date of 10:00:00Z with an exception of
				// 3600 gives "...T11:00:00Z", while null, zero or negative values leave it
				// unchanged.
				if (dueDateException != null && dueDateException > 0) {
					dueDate.add(Calendar.SECOND, dueDateException);
				}
				return DateTimeFormatter.ISO_INSTANT.format(dueDate.toInstant());
			}
		}

		return null;
	}

	private boolean isAvailableStartDateTime(String method) {
		return "available.startDateTime".equalsIgnoreCase(method) && _content.getStartDate() != null;
	}

	private boolean isAvalableEndDateTime(String method) {
		return "available.endDateTime".equalsIgnoreCase(method) && _content.getEndDate() != null;
	}

	private boolean isSubmissionStartDateTime(String method) {
		return "submission.startDateTime".equalsIgnoreCase(method) && _content.getGradebookItem() != null && _content.getGradebookItem().getDueDate() != null && _content.getStartDate() != null;
	}

	private boolean isSubmissionEndDateTime(String method) {
		// A null membership or an Unlimited exception type makes this false, so resolve returns
		// null.
		return "submission.endDateTime".equalsIgnoreCase(method) && _content.getGradebookItem() != null && _content.getGradebookItem().getDueDate() != null && _cm != null && !CourseMembership.DueDateExceptionType.Unlimited.equals(_cm.getDueDateExceptionType());
	}
}
