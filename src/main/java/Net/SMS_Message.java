/*
 * Holds one queued outgoing text: recipient number, GSM-converted text and the time it was queued.
 */
package Net;

import java.util.Date;

class SMS_Message
{
  public String telephoneNumber = null;
  public String message = null;
  public Date date = null;
}
