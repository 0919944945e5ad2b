/*
 * Builds LTI 1.1 outcomes envelopes as OutcomeTemplate objects. Each request is HEAD, then one
 * operation element wrapping RECORD, then TAIL. Each response comes from response(), which fixes
 * codeMajor when the template is built and leaves the message identifiers, description and
 * operation as placeholders. Every getter builds a new OutcomeTemplate, so filling one never
 * affects another; the class keeps only constant strings behind a single instance.
 */
package blackboard.blti.outcomes.templates;

/**
 * The LTI 1.1 outcomes messages: the requests a tool provider sends and the responses a consumer
 * answers with. Each getter returns a fresh template.
 */
public final class OutcomesTemplates
{
  private static final OutcomesTemplates INSTANCE = new OutcomesTemplates();

  /**
   * The request envelope up to the opened body element; messageIdentifier is its only placeholder.
   */
  private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                     + "<imsx_POXEnvelopeRequest xmlns=\"http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0\">\n"
                                     + "  <imsx_POXHeader>\n" + "    <imsx_POXRequestHeaderInfo>\n"
                                     + "      <imsx_version>V1.0</imsx_version>\n"
                                     + "      <imsx_messageIdentifier>${messageIdentifier}</imsx_messageIdentifier>\n"
                                     + "    </imsx_POXRequestHeaderInfo>\n" + "  </imsx_POXHeader>\n"
                                     + "  <imsx_POXBody>\n";
  private static final String TAIL = "  </imsx_POXBody>\n</imsx_POXEnvelopeRequest>\n";
  /**
   * Opens resultRecord but does not close it, so each request template closes it itself, after
   * adding a result element in the replace case.
   */
  private static final String RECORD = "      <resultRecord>\n" + "        <sourcedGUID>\n"
                                       + "          <sourcedId>${sourcedId}</sourcedId>\n"
                                       + "        </sourcedGUID>\n";

  /**
   * codeMajor is concatenated as plain text rather than left as a placeholder, because each getter
   * chooses it. body goes inside imsx_POXBody as given, so an empty body yields an empty POXBody
   * element.
   */
  private static String response( String codeMajor, String body )
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
           + "<imsx_POXEnvelopeResponse xmlns=\"http://www.imsglobal.org/services/ltiv1p1/xsd/imsoms_v1p0\">\n"
           + "  <imsx_POXHeader>\n" + "    <imsx_POXResponseHeaderInfo>\n"
           + "      <imsx_version>V1.0</imsx_version>\n"
           + "      <imsx_messageIdentifier>${messageIdentifier}</imsx_messageIdentifier>\n"
           + "      <imsx_statusInfo>\n" + "        <imsx_codeMajor>" + codeMajor + "</imsx_codeMajor>\n"
           + "        <imsx_severity>status</imsx_severity>\n"
           + "        <imsx_description>${description}</imsx_description>\n"
           + "        <imsx_messageRefIdentifier>${messageRefIdentifier}</imsx_messageRefIdentifier>\n"
           + "        <imsx_operationRefIdentifier>${operation}</imsx_operationRefIdentifier>\n"
           + "      </imsx_statusInfo>\n" + "    </imsx_POXResponseHeaderInfo>\n" + "  </imsx_POXHeader>\n"
           + "  <imsx_POXBody>\n" + body + "  </imsx_POXBody>\n" + "</imsx_POXEnvelopeResponse>\n";
  }

  public static OutcomesTemplates get()
  {
    return INSTANCE;
  }

  private OutcomesTemplates()
  {
  }

  public OutcomeTemplate getReadResultTemplate()
  {
    return new OutcomeTemplate(HEAD + "    <readResultRequest>\n" + RECORD + "      </resultRecord>\n"
                               + "    </readResultRequest>\n" + TAIL);
  }

  public OutcomeTemplate getReplaceResultTemplate()
  {
    // The placeholders to fill are messageIdentifier, sourcedId and score. The score becomes the
    // textString of resultScore, with the language fixed to en.
    return new OutcomeTemplate(HEAD + "    <replaceResultRequest>\n" + RECORD + "        <result>\n"
                               + "          <resultScore>\n" + "            <language>en</language>\n"
                               + "            <textString>${score}</textString>\n" + "          </resultScore>\n"
                               + "        </result>\n" + "      </resultRecord>\n" + "    </replaceResultRequest>\n"
                               + TAIL);
  }

  public OutcomeTemplate getDeleteResultTemplate()
  {
    return new OutcomeTemplate(HEAD + "    <deleteResultRequest>\n" + RECORD + "      </resultRecord>\n"
                               + "    </deleteResultRequest>\n" + TAIL);
  }

  /** The operation's response element is named by the "operation" value, e.g. replaceResultResponse. */
  public OutcomeTemplate getSuccessResponseTemplate()
  {
    // The same operation value also fills imsx_operationRefIdentifier in the header, so one set
    // call names both.
    return new OutcomeTemplate(response("success", "    <${operation}Response/>\n"));
  }

  public OutcomeTemplate getReadResultResponseTemplate()
  {
    // The score read back goes in textString under the usual response header, with the language
    // fixed to en.
    return new OutcomeTemplate(response("success", "    <readResultResponse>\n" + "      <result>\n"
                                                   + "        <resultScore>\n"
                                                   + "          <language>en</language>\n"
                                                   + "          <textString>${score}</textString>\n"
                                                   + "        </resultScore>\n" + "      </result>\n"
                                                   + "    </readResultResponse>\n"));
  }

  public OutcomeTemplate getNotSupportedResponseTemplate()
  {
    // This differs from the failure template only in codeMajor; both leave the POXBody empty.
    return new OutcomeTemplate(response("unsupported", ""));
  }

  public OutcomeTemplate getFailureResponseTemplate()
  {
    return new OutcomeTemplate(response("failure", ""));
  }
}
