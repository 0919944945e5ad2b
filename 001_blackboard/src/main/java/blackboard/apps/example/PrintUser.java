/*
 * Command-line application: init takes the last argument as a user name, and execute then loads
 * that user and prints one line with the name and e-mail. Lookup failures become failure result
 * codes, and init must run before execute.
 */
package blackboard.apps.example;

import blackboard.base.InitializationException;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.Application;
import blackboard.platform.ResultCode;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.BbSystemWrapper;

/**
 * Example {@link Application} for {@link blackboard.platform.ApplicationLauncher}: prints the name
 * and e-mail of the user whose user name is the last command-line argument.
 */
public class PrintUser implements Application
{
  private String _userName;

  @Override
  public void init(ConfigurationService config, String[] args) throws InitializationException
  {
    if (args.length == 0)
    {
      throw new InitializationException("A user name is required as the last argument.");
    }
    // With args {"-v", "jdoe"} the user name is "jdoe"; earlier arguments are ignored.
    _userName = args[args.length - 1];
  }

  @Override
  public ResultCode execute()
  {
    try
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName(_userName);
      BbSystemWrapper.println(user.getUserName() + ": " + user.getGivenName() + " " + user.getFamilyName() + " <"
                              + user.getEmailAddress() + ">");
      return ResultCode.SUCCESS;
    }
    catch (KeyNotFoundException e)
    {
      // A missing user gives a failure code with a message but no attached error, unlike the other
      // persistence failures below.
      return new ResultCode(ResultCode.FAILURE_STATUS, "No user named " + _userName + ".");
    }
    catch (PersistenceException e)
    {
      ResultCode result = new ResultCode(ResultCode.FAILURE_STATUS, "Could not load user " + _userName + ".");
      // Attaching the exception keeps the underlying cause available to whoever reads the result.
      result.setError(e);
      return result;
    }
  }

  @Override
  public void abort()
  {
    // Nothing runs in the background.
  }
}
