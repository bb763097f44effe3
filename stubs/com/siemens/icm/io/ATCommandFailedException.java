// Stand-in for the module's exception for an AT command that could not be carried out.
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception
{
  public ATCommandFailedException(String message)
  {
    super(message);
  }
}
