/*
 * Grants a user cartridge access in a course after a PIN check and records the outcome on the
 * user's course membership. A membership already flagged for access passes without calling any
 * validator. Otherwise the validator for the course cartridge decides, and the flag is persisted
 * as true on success. Every non-valid outcome, including one cut short by an exception, persists
 * the flag as false.
 */
package blackboard.platform.cartridge;

import blackboard.data.ValidationException;
import blackboard.data.course.Cartridge;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

public class CartridgeStudentValidation
{
  /**
   * Returns a fresh instance on each call; the class holds no instance state.
   */
  public static CartridgeStudentValidation getInstance()
  {
    return new CartridgeStudentValidation();
  }
  
  public PinValidationResult validateAndAuthorizeUser(Course course, User user, String pin) throws CartridgeDownloadException
  {
    PinValidationResult result = PinValidationResult.INVALID;
    CourseMembership membership = null;
    try
    {
      // A load failure, or a null membership dereferenced on the next line, lands in the catch
      // below and is rethrown as CartridgeDownloadException.
      membership = getMembership(course, user.getId());
      if(membership.getHasCartridgeAccess())
      {
        // already validated
        result = PinValidationResult.VALID;
      } 
      else 
      {
        Cartridge cartridge = course.getCartridge(); 
        result = getPinValidator(cartridge).validate(course, user, pin);
        if (result.isValid())
        {
          updateMembership(membership, true);
        }
      }
    }
    catch (Exception e)
    {
      _logger.logError("Unexpected exception", e);
      throw new CartridgeDownloadException(e);
    }
    finally
    {
      // Runs even while an exception is propagating, so a failed or aborted check clears access;
      // revoke errors are only logged, so the original exception is not replaced.
      if (!result.isValid() && null != membership)
      {
        try
        {
          updateMembership(membership, false);
        }
        catch (Exception e)
        {
          _logger.logError("Unexpected exception while revoking cartridge access", e);
        }
      }
    }
    return result;
  }

  
  /**
   * Protected so a subclass can supply a different validator.
   */
  protected PinValidator getPinValidator(Cartridge cartridge)
  {
    return PinValidator.getInstance(cartridge);
  }
  
  
  private static CourseMembership getMembership(Course c, Id userId) throws PersistenceException
  {
    CourseMembershipDbLoader l = CourseMembershipDbLoader.Default.getInstance();
    return l.loadByCourseAndUserId(c.getId(), userId);
  }
  
  private static void updateMembership(CourseMembership membership, boolean hasCartridgeAccess)
    throws PersistenceException, ValidationException
  {
    membership.setHasCartridgeAccess(hasCartridgeAccess);
    CourseMembershipDbPersister p = CourseMembershipDbPersister.Default.getInstance();
    p.persist(membership);
  }
  
  private static final LogService _logger = LogServiceFactory.getInstance();
}
