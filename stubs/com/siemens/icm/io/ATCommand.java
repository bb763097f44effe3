// Stand-in for the module's AT command interpreter: one simulated module, shared by every
// instance, that answers the commands this program sends (SIM PIN, clock, signal quality,
// SMS in text mode, I/O ports and ADC). The outside world reaches it through raise(), which
// a daemon thread also feeds from standard input, a line at a time.
package com.siemens.icm.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

public class ATCommand
{
  private static final Vector listeners = new Vector();

  private static boolean pinGiven = false;

  // the clock: its offset to the system time and its time zone in quarter hours
  private static long clockOffset = 0;
  private static String clockZone = "+00";

  // stored SMS by slot: { status, number, time, text }
  private static final TreeMap<Integer, String[]> messages = new TreeMap<Integer, String[]>();
  private static int smsSent = 0;
  // the number of the SMS whose text this instance's next send gives, after AT+CMGS
  private String smsTo = null;

  // I/O ports by id: their pins
  private static final Map<String, String> ports = new TreeMap<String, String>();
  private static int nextPort = 0;

  static
  {
    Thread console = new Thread()
    {
      public void run()
      {
        try
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
          String line;
          while((line = in.readLine()) != null)
            raise(line);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    };
    console.setDaemon(true);
    console.start();
  }

  public ATCommand(boolean csdSupport) throws ATCommandFailedException
  {
  }

  public void addListener(ATCommandListener listener)
  {
    listeners.addElement(listener);
  }

  // A line from the outside world: "sms <number> <text>" stores an unread message and
  // raises +CMTI; any other line is raised as it is.
  public static void raise(String line)
  {
    if(line.startsWith("sms "))
    {
      String[] parts = line.split(" ", 3);
      int slot;
      synchronized(ATCommand.class)
      {
        slot = messages.isEmpty() ? 1 : messages.lastKey() + 1;
        messages.put(slot, new String[] {"REC UNREAD", parts[1], clock(), parts.length > 2 ? parts[2] : ""});
      }
      line = "+CMTI: \"MT\"," + slot;
    }
    Object[] all = listeners.toArray();
    for(int i = 0; i < all.length; i++)
      ((ATCommandListener)all[i]).ATEvent(line + "\r\n");
  }

  public String send(String command) throws ATCommandFailedException
  {
    synchronized(ATCommand.class)
    {
      List<String> answer = new ArrayList<String>();
      String cmd = command.replaceAll("[\r\n]+$", "");
      try
      {
        return answer(cmd, answer);
      }
      catch(RuntimeException e)
      {
        return done(answer, false);
      }
    }
  }

  private String answer(String cmd, List<String> answer)
  {
    if(smsTo != null)
    {
      String text = cmd.endsWith("\u001a") ? cmd.substring(0, cmd.length() - 1) : cmd;
      System.out.println("SMS to " + smsTo + ": " + text);
      smsTo = null;
      answer.add("+CMGS: " + ++smsSent);
      return done(answer, true);
    }
    String upper = cmd.toUpperCase();
    String arg = cmd.substring(cmd.indexOf('=') + 1);
    if(upper.equals("AT+CPIN?"))
      answer.add(pinNeeded() ? "+CPIN: SIM PIN" : "+CPIN: READY");
    else if(upper.startsWith("AT+CPIN="))
      return done(answer, pinGiven = arg.equals(System.getProperty("module.simpin")));
    else if(upper.equals("AT+CCLK?"))
      answer.add("+CCLK: \"" + clock() + "\"");
    else if(upper.startsWith("AT+CCLK="))
      return done(answer, setClock(arg.replace("\"", "")));
    else if(upper.equals("AT+CSQ"))
      answer.add("+CSQ: " + System.getProperty("module.rssi", "99") + ",99");
    else if(upper.startsWith("AT+CMGL="))
    {
      String status = arg.replace("\"", "").toUpperCase();
      for(Map.Entry<Integer, String[]> e : messages.entrySet())
      {
        String[] m = e.getValue();
        if(m[0].equals(status))
        {
          answer.add("+CMGL: " + e.getKey() + ",\"" + m[0] + "\",\"" + m[1] + "\",,\"" + m[2] + "\"");
          answer.add(m[3]);
        }
      }
    }
    else if(upper.startsWith("AT+CMGR="))
    {
      String[] m = messages.get(Integer.valueOf(arg));
      if(m == null)
        return done(answer, false);
      answer.add("+CMGR: \"" + m[0] + "\",\"" + m[1] + "\",,\"" + m[2] + "\"");
      answer.add(m[3]);
      m[0] = "REC READ";
    }
    else if(upper.startsWith("AT+CMGD="))
      messages.remove(Integer.valueOf(arg));
    else if(upper.startsWith("AT+CMGS="))
    {
      smsTo = arg;
      return "> ";
    }
    else if(upper.startsWith("AT^SCPORT="))
    {
      ports.put(String.valueOf(++nextPort), arg);
      answer.add("^SCPORT: " + nextPort);
    }
    else if(upper.startsWith("AT^SSIO=") || upper.startsWith("AT^SCPOL=") || upper.startsWith("AT^SDPORT="))
    {
      String[] params = arg.split(",");
      String id = upper.startsWith("AT^SCPOL=") ? params[params.length - 1] : params[0];
      if(!ports.containsKey(id))
        return done(answer, false);
      if(upper.startsWith("AT^SSIO="))
        System.out.println("Port " + id + " (pins " + ports.get(id) + ") set to " + params[1]);
      else if(upper.startsWith("AT^SDPORT="))
        ports.remove(id);
    }
    else if(upper.equals("AT^SAADC?"))
      answer.add("^SAADC: 0,4096,0,4096");
    return done(answer, true);
  }

  private static String done(List<String> answer, boolean ok)
  {
    return String.join("\r\n", answer) + (ok ? "\r\nOK\r\n" : "\r\nERROR\r\n");
  }

  private static boolean pinNeeded()
  {
    String pin = System.getProperty("module.simpin", "");
    return !pin.equals("") && !pinGiven;
  }

  // the clock's format is yy/MM/dd,hh:mm:ss+zz
  private static SimpleDateFormat format()
  {
    SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    format.setLenient(false);
    return format;
  }

  private static String clock()
  {
    return format().format(new Date(System.currentTimeMillis() + clockOffset)) + clockZone;
  }

  private static boolean setClock(String time)
  {
    try
    {
      if(time.length() != 20)
        return false;
      clockOffset = format().parse(time.substring(0, 17)).getTime() - System.currentTimeMillis();
      clockZone = time.substring(17);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }
}
