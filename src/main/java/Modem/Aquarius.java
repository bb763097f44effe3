/*
 * Runs the modem application as a MIDlet. On start it turns on the hardware watchdog, reads its
 * settings from a config file through XmlParser, then creates an SMS_Worker and a
 * ServerConnection. After starting both, the main thread sleeps in one-second steps until _bBreak
 * is set. SMS_Worker calls SMS_ReceivedEvent on its own thread, so a text message can open the
 * server connection or end the main loop. destroyApp shuts down and joins both threads before
 * reporting destruction. The static instance gives other code access to signal quality, the modem
 * clock and the connection state over this class's own AT channel.
 */
package Modem;

import Net.SMS_Worker;
import Net.ServerConnection;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.file.FileConnection;
import com.siemens.icm.misc.Watchdog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

public class Aquarius extends MIDlet  implements SMS_Worker.ISMS_Receiver
{
  /**
   * Assigned in the constructor, so GetInstance returns null until the MIDlet has been
   * constructed.
   */
  static private Aquarius instance;

  /**
   * Polled once per second by startApp. It is set from the SMS worker thread by a "stop" message,
   * or by destroyApp.
   */
  private boolean _bBreak = false;

  private ServerConnection srv_conn = null;
  private SMS_Worker sms_worker = null;
  private String user = "modem.user";
  private String passwd = "<PASSWORD>";
  private String pin = null; 
  private String host = null; 
  /**
   * Default only; load_configuration overwrites it with the "Server Port" entry.
   */
  private String port = "820"; 
  private String plant = null;
  private String connProfile = null;
  private String dialInTime = null;
  /**
   * Shared by load_configuration and save_configuration, so saved values are what the next start
   * reads.
   */
  private String config_filename = "file:///A:/app.config";
  /**
   * AT channel used by the clock and signal-quality methods and by startApp; SMS_Worker opens its
   * own.
   */
  private ATCommand ATCmd = null;
  /**
   * Last value parsed from AT+CSQ, kept as text; stays "0", or keeps the previous value, when a
   * query fails or the reply has no colon and comma.
   */
  private String signal_quality = "0";
  /**
   * Once set_actual_values has parsed a counter, both it and set_actual_time return early on every
   * later call.
   */
  private boolean bInitDone = false;

  /**
   * 600000 ms is ten minutes.
   */
  private long max_offline_time = 600000L; 


  /**
   * Opens and parses the file up to five times until parse returns true, then copies six keys into
   * fields. user and passwd are not read and keep their initial values.
   */
  private boolean load_configuration()
  {
    FileConnection fconn = null;
    InputStream is = null;
    XmlParser Config = new XmlParser();

    int count;
    try
    {
      count = 0;
      boolean parse;
      do
      {
        fconn = (FileConnection)Connector.open(config_filename);
        is = fconn.openInputStream();

        // A true result ends the loop; count<5 caps it at five attempts.
        parse = Config.parse(is);
		
        // The sleep also runs after a successful parse, so even a good read takes one second.
        Thread.sleep(1000);
        count++;

        is.close();
        fconn.close();
      }while((!parse) && (count<5));
      
    }
    catch(Exception e)
    {
      System.out.println("Couldn't read config file: ");
      e.printStackTrace();
      return false;
    }
    try
    {
      // getConfig throws when a key is absent, so any of these six keys missing makes the method
      // return false. Fields assigned before the missing key are already overwritten.
      port = Config.getConfig("Server Port");
      plant = Config.getConfig("Client Name");
      host = Config.getConfig("Host");
      dialInTime = Config.getConfig("dialInTime");
      pin = Config.getConfig("Pin");
      connProfile = Config.getConfig("connProfile");
      
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
      
    }
  }

  /**
   * Writes eight CRLF-terminated add lines in exactly the layout XmlParser.parse cuts apart. A
   * null field is written as the text "null".
   */
  public boolean save_configuration()
  {
    FileConnection fconn = null;
    OutputStream os = null;

    try
    {
      fconn = (FileConnection)Connector.open(config_filename);
      os = fconn.openOutputStream();
      
      // Example: pin 1234 gives <add key="Pin" value="1234"/> followed by CRLF, which parse reads
      // back as key Pin, value 1234.
      String line = "<add key=\"Pin\" value=\""+pin+"\"/>\r\n";
      
      os.write(line.getBytes());
      
      line = "<add key=\"Host\" value=\""+host+"\"/>\r\n";
      os.write(line.getBytes());
      
      line = "<add key=\"Server Port\" value=\""+port+"\"/>\r\n";
      os.write(line.getBytes());
      
      line = "<add key=\"Client Name\" value=\""+plant+"\"/>\r\n";
      os.write(line.getBytes());
      
      line = "<add key=\"UserName\" value=\""+user+"\"/>\r\n";
      os.write(line.getBytes());
      
      line = "<add key=\"Password\" value=\""+passwd+"\"/>\r\n";
      os.write(line.getBytes());
      
      line = "<add key=\"dialInTime\" value=\""+dialInTime+"\"/>\r\n";
      os.write(line.getBytes());

      line = "<add key=\"connProfile\" value=\""+connProfile+"\"/>\r\n";
      os.write(line.getBytes());

      os.close();
      fconn.close();

      return true;

    }
    catch(IOException excp)
    {
      excp.printStackTrace();
      return false;
    }
  }

  static public Aquarius GetInstance()
  {
    return instance;
  }


  /**
   * Takes the last of at most three comma-terminated fields and parses it as a long. Example:
   * "5,7,123,9" gives fields 5, 7 and 123, then stops, so the counter is 123; "5,7" gives 5.
   * bInitDone is set only after a successful parse.
   */
  public void set_actual_values(String actual_values)
  {
    int posStart=0;
    int posEnd=0;
    int num_values=0;
    String value="";


    if(bInitDone)
      return;

    // Werte Seperieren
    while((posEnd = actual_values.indexOf(",",posStart)) != -1 )
      {
	value = actual_values.substring(posStart, posEnd);
	posStart = posEnd + 1;
	num_values++;
	if(num_values==3)
	  break;
      }

    if((posEnd == -1) && (num_values > 0))
      posEnd = actual_values.length()-1;

    // A string with no comma yields no field at all.
    if(num_values == 0)
      {
	System.out.println("No values found in set actual values!");
	return;
      }

    long counter = 0;

    try
      {
	counter = Long.parseLong(value.trim());
      }
    catch(Exception excp)
      {
	System.out.println("Error while parsing value in set actual values");
	excp.printStackTrace();
	return;
      }
    
    System.out.println("Set flow counter to: "+counter);
    bInitDone = true;
  }


  /**
   * Needs startApp to have created srv_conn; before that, or after a failed config load, this
   * throws NullPointerException.
   */
  public int GetServerConnectionState()
  {
    return srv_conn.get_connectionState();    
  }

  /**
   * Queries the modem on every call; the returned text still includes any leading space from the
   * reply.
   */
  public String GetSignalQuality()
  {
    get_signal_quality();
    return signal_quality;
  }

  /**
   * If the AT channel cannot be opened, ATCmd stays null and every later AT call ends in that
   * method's exception handler.
   */
  public Aquarius()
  {
    instance=this;
    try
    {
        ATCmd = new ATCommand(false);
    }
    catch(Exception excp)
    {
      excp.printStackTrace();
    }
  }

  private void get_signal_quality()
  {
    try
    {
      // Example reply "+CSQ: 17,99" gives " 17", the text between the colon and the next comma.
      String answer  = ATCmd.send("AT+CSQ\r");
      int posColon = answer.indexOf(":");
      int posComma = answer.indexOf(",",posColon);
      if((posColon != -1) && (posComma != -1) && (posComma>posColon))
	{
	  signal_quality= answer.substring(posColon+1,posComma);
	}
    }
    catch(Exception excp)
    {  
      excp.printStackTrace();
    }
  }

  /**
   * Sends the given string as the modem clock value and counts the call as successful only if the
   * reply contains "OK". It then prints the modem clock and the Java system time side by side.
   */
  public boolean set_actual_time(String strTime)
  {
    boolean retval = false;
    
    if(bInitDone)
      return true;

    System.out.println("Set actual time to: "+strTime);  
  //AT+CCLK="98/10/01,22:10:00+01" 
    try
    {
      String answer = ATCmd.send("AT+CCLK=\""+strTime+"\"\r");
      if(answer.indexOf("OK")!=-1)
      {
        retval = true;
      }
      else
      {
        System.out.println("Error while setting actual time: "+answer);  
      }      
    }
    catch(Exception excp)
    {
      excp.printStackTrace();
    }
    System.out.println(get_actual_time());  
    Date date = new Date(System.currentTimeMillis());
    System.out.println(date.toString());        
    return retval;
  }

  /**
   * Example reply +CCLK: "98/10/01,22:10:00+01" gives the text between the two quotes after the
   * colon; an empty string is returned on an error or another format.
   */
  public String get_actual_time()
  {
    String retval = "";
    try
    {
      String answer = ATCmd.send("AT+CCLK?\r");
      int posColon = answer.indexOf(":");
      int posQuote = answer.indexOf('\"',posColon);
      int posQuote2= answer.indexOf('\"',posQuote+1);
      if((posColon != -1) && 
          (posQuote != -1) && 
          (posQuote2 != -1) && 
          (posQuote2>posQuote))
      {
        retval= answer.substring(posQuote+1,posQuote2);
      }      
    }
    catch(Exception excp)
    {
      excp.printStackTrace();
    }
    return retval;
  }


  /**
   * Called on the SMS worker thread. Matching is case-insensitive by substring, and "connect to
   * server" is tested first, so a text containing both phrases only connects.
   */
  public void SMS_ReceivedEvent(String phoneNumber, String message)
  {
    String received = "Received new message: '" + message + "' from:" + phoneNumber;
    
    System.out.println(received);

    message = message.toLowerCase();

    if(message.indexOf("connect to server")!=-1)
    {
      srv_conn.connect();
    }
    
    else if(message.indexOf("stop")!=-1)
    {
      _bBreak = true;
    }
    
  }


  /**
   * Enables the userware watchdog through AT^SCFG before Watchdog.start(300). The config must load
   * before any worker is built, because the SMS worker needs the PIN and the connection needs host
   * and port.
   */
  public void startApp()   
  {
     try
    {
	ATCmd.send("AT^SCFG=\"Userware/Watchdog\",1\r");
    }
    catch(Exception e)
    {
         e.printStackTrace();
    }

    Watchdog.start(300);

  if(load_configuration())
    {
     try
	 {
          //------ create sms-worker -----
          sms_worker = new SMS_Worker(pin);
          sms_worker.RegisterSMS_Receiver(this);

          //------ create server connection -----
          srv_conn = new ServerConnection(host,port,plant,user,passwd,connProfile);
          // The SMS thread is started only after srv_conn exists, because its run first processes
          // stored unread messages, and those can call SMS_ReceivedEvent, which uses srv_conn.
          srv_conn.start();
          srv_conn.connect();
          sms_worker.start();

          //------ run until stopped -----
          while(!_bBreak)
            Thread.sleep(1000);
          // Reached when _bBreak ends the loop; shutdown happens from this thread.
          destroyApp(true);
	  }
      catch(Exception e)
	  {
	  System.out.println("Exception occured in mainthread: ");
      e.printStackTrace();
      } 

    }
    else
      {
	System.out.println("Error while loading configuration!");
      }
  }
  
  public void pauseApp() {}
  
  
  /**
   * Calls Watchdog.start(0) first. Setting _bBreak here also ends the startApp loop when this is
   * called from elsewhere. Each worker is asked to stop and then joined, so both threads have
   * ended before notifyDestroyed.
   */
  public void destroyApp(boolean unconditional)  
  {
    Watchdog.start(0);		
    _bBreak = true;
    
    if(srv_conn!=null)
      {
	srv_conn.shutdown();
	try
	  {
	    srv_conn.join();
	  }
	catch(Exception e)
	  {
	    e.printStackTrace();
	  }
      }
    
    if(sms_worker!=null)
      {
	sms_worker.shutdown();
	try
	  {
	    sms_worker.join();
	  }
	catch(Exception e)
	  {
	    e.printStackTrace();
	  }
      }
    notifyDestroyed();
  }
}
