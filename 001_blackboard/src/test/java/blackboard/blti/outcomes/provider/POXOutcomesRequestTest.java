/*
 * Sends replace, read and delete result requests over HTTP to a local outcomes consumer, using a
 * key and secret, and checks the score the consumer holds after each step.
 */
package blackboard.blti.outcomes.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import standin.lti.OutcomesConsumerStandIn;

class POXOutcomesRequestTest
{
  @Test
  void replaceReadAndDeleteAgainstConsumer() throws Exception
  {
    try (OutcomesConsumerStandIn consumer = new OutcomesConsumerStandIn("key"))
    {
      HttpOutcomesConnection conn = new HttpOutcomesConnection(consumer.getUrl(), "key", "secret");

      POXOutcomesRequest.newReplaceResult("s1", 0.75).send(conn);
      assertEquals("0.75", consumer.getScore("s1"));
      // A read request returns the stored score as a number: 0.75.
      assertEquals(0.75, POXOutcomesRequest.newReadResult("s1").send(conn));

      POXOutcomesRequest.newDeleteResult("s1").send(conn);
      // Once the result has been deleted, reading it gives null.
      assertNull(POXOutcomesRequest.newReadResult("s1").send(conn));

      // The consumer refuses a score of 2.0, and send reports this by throwing POXFailureException
      // with status FAILURE.
      POXFailureException e = assertThrows(POXFailureException.class,
                                           () -> POXOutcomesRequest.newReplaceResult("s1", 2.0).send(conn));
      assertEquals(POXResponse.Status.FAILURE, e.getStatus());
    }
  }
}
