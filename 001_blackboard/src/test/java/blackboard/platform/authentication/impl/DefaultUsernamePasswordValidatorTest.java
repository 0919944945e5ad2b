/*
 * Checks the username and password validator against a user row written with an encoded password.
 * The insert is an upsert, so reruns keep the same user with a fresh password. The provider with
 * handle learn judges a right password, a wrong one and an unknown user.
 */
package blackboard.platform.authentication.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.security.algorithm.CryptoAlgorithmManager;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login against the users table, with the password algorithms bound in the extension bindings.
 */
class DefaultUsernamePasswordValidatorTest
{
  /**
   * The user name that the row is written under and the validator is asked about.
   */
  static final String USER = "kcore_login";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    // If the user already exists, only the password is replaced, so the upsert works on any run.
    try (PreparedStatement ps = con.prepareStatement(
        "INSERT INTO users (user_id, batch_uid, system_role, firstname, lastname, passwd) VALUES (?, ?, 'N', 'Kim', 'Core', ?) "
        + "ON CONFLICT (user_id) DO UPDATE SET passwd = EXCLUDED.passwd"))
    {
      ps.setString(1, USER);
      ps.setString(2, USER);
      // The password is stored encoded the same way the validator checks it.
      ps.setString(3, CryptoAlgorithmManager.encodePassword("s3cret"));
      ps.executeUpdate();
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void validate()
  {
    DefaultUsernamePasswordValidator validator = new DefaultUsernamePasswordValidator(
        AuthenticationProviderManagerEx.Factory.getInstance().loadAuthenticationProviderByHandle("learn"));
    // The right password gives Success. A wrong password for a known user gives UserDenied. An
    // unknown user gives Continue, not a denial.
    assertEquals(ValidationStatus.Success, validator.validate(USER, "s3cret").getStatus());
    assertEquals(ValidationStatus.UserDenied, validator.validate(USER, "wrong").getStatus());
    assertEquals(ValidationStatus.Continue, validator.validate("kcore_nobody", "s3cret").getStatus());
  }
}
