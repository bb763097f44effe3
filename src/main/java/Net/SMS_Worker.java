/*
 * Handles SMS on a worker thread with its own AT channel. The constructor registers a URC listener
 * and enters the PIN. run first configures text mode and storage, deletes stored read messages and
 * processes unread ones. It then sends messages taken from the static send_list, waiting on it
 * when the list is empty. New-message URCs reach process_new_message, which reads and deletes the
 * message and passes it to every registered ISMS_Receiver.
 */
package Net;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;
import com.siemens.icm.io.ATStringConverter;

import java.util.Date;
import java.util.Vector;

public class SMS_Worker  extends Thread
{

  private ATListener lt=null;
  private ATCommand ATCmd=null;

  /**
   * Static, so all SMS_Worker objects share one queue. Its monitor guards the queue and the
   * wait/notify between SendMessage, shutdown and run.
   */
  private static Vector send_list = new Vector();
 
  /**
   * Written by shutdown under the send_list lock and checked by run after each pass.
   */
  private boolean bBreak = false;
  
  public interface ISMS_Receiver
  {
    void SMS_ReceivedEvent(String phoneNumber, String message);
  }
  
  /**
   * Receivers are called while this lock is held, so registering blocks during a delivery.
   */
  private Vector subscriber_list = new Vector();
  
  public void RegisterSMS_Receiver(ISMS_Receiver receiver)
  {
    synchronized(subscriber_list)
    {
      subscriber_list.addElement(receiver);
    }
  }
  
  
  /**
   * Example: for +CMGR: "REC READ","123",,"..." the number is cut between the first two commas
   * without its quotes. The text runs from the CRLF after the second comma to the final CRLF OK
   * CRLF. The slot is deleted before receivers are called.
   */
  private void process_new_message(String slot)
  {
    try
    {
      String response = ATCmd.send("AT+CMGR="+slot+"\r");
      // antwort: AT+CMGR=5\r\r\n+CMGR: "REC READ","<number>",,"98/04/21,13:36:35+02"\r\ntest text\r\nOK\r\n
      int posComma1 = response.indexOf(",");
      int posComma2 = response.indexOf(",",posComma1 + 1);
      int posCRLF   = response.indexOf("\r\n",posComma2);
      int posEnd    = response.indexOf("\r\nOK\r\n");
      if((posComma1 == -1)
         || (posComma2 == -1)
         || (posCRLF == -1)
         || (posEnd == -1))
      {
        // A response missing any marker is only logged, and the message stays in storage.
        System.out.println("Invalid string format in response: "+ response + posComma1 + posComma2 + posCRLF);
      }
      else // everything ok
      {
        ATCmd.send("AT+CMGD="+slot+"\r");
        String phoneNumber = response.substring(posComma1+2,posComma2-1);
        String message = response.substring(posCRLF+2,posEnd);
        synchronized(subscriber_list)
        {
          for(int i=0; i < subscriber_list.size(); i++)
          {
            ISMS_Receiver receiver =(ISMS_Receiver)subscriber_list.elementAt(i);
            receiver.SMS_ReceivedEvent(phoneNumber,message);
          }          
        }
      }
    }
    catch(ATCommandFailedException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Receives unsolicited modem results; only +CMTI (new message stored) triggers work, and the
   * rest is only logged.
   */
  class ATListener implements ATCommandListener
  {
    public void ATEvent(String Event)
    {
      System.out.println("SMS Worker URC-Event: "+Event);
      if(Event.indexOf("+CMTI") != -1)
      {
        // Example: +CMTI: "MT",3 gives slot "3", everything after the first comma.
        String slot = Event.substring(Event.indexOf(",")+1);
        System.out.println("read message in slot #"+slot);    
        process_new_message(slot);
      }
    }  
    
    public void RINGChanged(boolean SignalState)
    {
      System.out.println("RING-Event: "+SignalState);        
    }

    public void DCDChanged(boolean SignalState)
    {
      System.out.println("DCD-Event: "+SignalState);        
    }

    public void DSRChanged(boolean SignalState)
    {
      System.out.println("DSR-Event: "+SignalState);        
    }

    public void CONNChanged(boolean SignalState)
    {
      System.out.println("CONN-Event: "+SignalState);        
    }
  }

  /**
   * Appends CR and returns the modem reply; on any caught failure it returns the command text as
   * given, without the CR.
   */
  private String sendAT(String command)
  {
    try
    {
      command = ATCmd.send(command + "\r");
    }
    catch(IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch(IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch(ATCommandFailedException e)
    {
      e.printStackTrace();
    }

    return command;
  }

  /**
   * Enters the PIN only when AT+CPIN? does not report READY, then queries again to confirm it. Any
   * AT exception gives false.
   */
  private boolean enterpin(String pin)
  {
    try
    {
      String response = ATCmd.send("AT+CPIN?\r");
      if(response.indexOf("READY")>-1)
      {
        System.out.println("no PIN required");
        return true;
      }
      else
      {
        System.out.println("enter PIN");
        ATCmd.send("AT+CPIN="+pin+"\r");
        response = ATCmd.send("AT+CPIN?\r");
        if(response.indexOf("READY")>-1)
        {
          System.out.println("PIN accepted");
          return true;
        }
        else
        {
          System.out.println(response);
          System.out.println("PIN rejected");
          return false;
        }
      }
    }
    catch(IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch(IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch(ATCommandFailedException e)
    {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Text mode must be set before listing so the +CMGL lines are parsed as text. CNMI 1,1 makes the
   * modem report each newly stored message with a +CMTI URC.
   */
  private void initialize()
  {
    try
    {
      ATCmd.send("AT+CMGF=1\r"); // Use the text mode
      ATCmd.send("AT+CPMS=\"MT\"\r"); // Use the MT Storage
      ATCmd.send("AT+CNMI=1,1\r"); // tell the URC
      String response = ATCmd.send("AT+CMGL=\"REC READ\"\r");
      int pos = 0;
      // delete all messages that were already read
      while((pos = response.indexOf("+CMGL: ")) != -1)
      {
        int pos_comma = response.indexOf(",", pos );
        // Example: +CMGL: 4,"REC READ",... gives slot "4". Cutting the response at that comma
        // makes the next search find the following entry.
        String slot = response.substring(pos + 7, pos_comma);
        ATCmd.send("AT+CMGD=" + slot + "\r");
        response = response.substring(pos_comma);
      }

      response = ATCmd.send("AT+CMGL=\"REC UNREAD\"\r");
      pos = 0;


      while((pos = response.indexOf("+CMGL: ")) != -1)
      {
        int pos_comma = response.indexOf(",", pos );
        String slot = response.substring(pos + 7, pos_comma);
        process_new_message(slot);
        response = response.substring(pos_comma);
      }
    }
    catch(IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch(IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch(ATCommandFailedException e)
    {
      e.printStackTrace();
    }
  }


  /**
   * The listener is registered before the PIN is entered, so URCs from then on are delivered; the
   * PIN result is only logged.
   */
  public SMS_Worker(String pin)
  {

    try
    {
      lt=new ATListener();
      ATCmd = new ATCommand(false);
      ATCmd.addListener(lt);
      enterpin(pin);
  	}
    catch(ATCommandFailedException e)
    {
      System.out.println("SMS_Worker:");
      e.printStackTrace();
    }
 } 
 
 
  // static method used by other objects for sending messages
  public static boolean SendMessage(String telNumber, String message)
  {
    boolean retval = false;
    SMS_Message msg = new SMS_Message();
    
    msg.telephoneNumber = telNumber;
    msg.message = ATStringConverter.Java2GSM( message );
    msg.date = new Date(System.currentTimeMillis());

    synchronized(send_list)
    {
      send_list.addElement(msg);
      send_list.notify();
      retval = true;
    }
    return retval;
  }
 

  /**
   * Sends at most one message per pass. After bBreak is set, the loop ends at the end of the
   * current pass, so messages still queued then are not sent.
   */
  public void run()
  {
    initialize();
    do
    {
      SMS_Message msg = null;

		  synchronized(send_list)
      {
        if(send_list.isEmpty())
        {
          try
          {
            // Waits without a timeout until SendMessage or shutdown notifies; an interrupt just
            // leads to another pass.
            send_list.wait();
          }
          catch(InterruptedException e)
          {
          }
        }
        else
        {
          msg = (SMS_Message)send_list.firstElement();
          send_list.removeElement(msg);
        }
      }

      // Message senden
      if(msg!=null)
      {
        // Ctrl-Z (26) ends the message text after AT+CMGS in text mode.
        char controlZ = 26;

        System.out.println(msg.date.toString() + ": send message: " + msg.message + " to client: " + msg.telephoneNumber);

    	  sendAT("at+cmgs="+msg.telephoneNumber + "\r");
        
        try
        {
		      // The text is sent after a fixed one-second pause, not after waiting for a reply
		      // from the modem.
		      Thread.sleep(1000);
        }
        catch(InterruptedException e)
    	  {
        }

     	  sendAT(msg.message + controlZ);
     }
    }while(!bBreak);

    System.out.println("SMS workerthread ended.");
  }

  // This is called from a different thread (main-thread) to stop this thread
  public void shutdown()
  {
    // Sets the flag under the queue lock and notifies, so a run blocked in wait wakes up and sees
    // bBreak.
    synchronized(send_list)
    {
      bBreak = true;
      send_list.notify();
    }
  }
}
