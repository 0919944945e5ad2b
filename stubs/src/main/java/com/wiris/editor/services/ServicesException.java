// Stand-in for the outside WIRIS editor service (com.wiris.editor.services), which no package
// registry serves: a small working replacement for the members the platform calls.
package com.wiris.editor.services;

/**
 * Thrown when the editor service cannot evaluate a formula: a syntax error, an unknown function,
 * a variable without a value, or a result that is not a finite number.
 */
public class ServicesException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ServicesException(String message)
  {
    super(message);
  }

  public ServicesException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
