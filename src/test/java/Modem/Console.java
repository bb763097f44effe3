package Modem;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A program started as the README starts it: its output lines and its console. */
public class Console implements AutoCloseable
{
  private final Process process;
  private final PrintStream input;
  private final List<String> lines = new ArrayList<String>();

  public Console(String... command) throws Exception
  {
    List<String> java = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    java.addAll(Arrays.asList(command));
    process = new ProcessBuilder(java).redirectErrorStream(true).start();
    input = new PrintStream(process.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try(BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "ISO-8859-1")))
      {
        for(String line; (line = out.readLine()) != null; )
          synchronized(lines)
          {
            lines.add(line);
            lines.notifyAll();
          }
      }
      catch(Exception e)
      {
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** The MIDlet under MicroEmulator with the module stand-in; flash holds its files, the PLC's end listens on plcPort. */
  public static Console midlet(String midlet, File flash, int plcPort, String simPin) throws Exception
  {
    return new Console("-Djava.awt.headless=true", "-Dmodule.flash=" + flash, "-Dmodule.com0=127.0.0.1:" + plcPort,
        "-Dmodule.simpin=" + simPin, "-Dmodule.rssi=20", "org.microemu.app.Headless",
        "--impl", "module.ModuleConnections", "--appclassloader", "system", midlet);
  }

  /** A port on this machine that nothing listens on. */
  public static int freePort() throws Exception
  {
    try(ServerSocket free = new ServerSocket(0))
    {
      return free.getLocalPort();
    }
  }

  /** A flash folder whose app.config holds the given keys and values. */
  public static File flash(String... keysAndValues) throws Exception
  {
    File flash = Files.createTempDirectory("flash").toFile();
    StringBuilder config = new StringBuilder();
    for(int i = 0; i < keysAndValues.length; i += 2)
      config.append("<add key=\"" + keysAndValues[i] + "\" value=\"" + keysAndValues[i + 1] + "\"/>\r\n");
    Files.write(new File(flash, "app.config").toPath(), config.toString().getBytes());
    return flash;
  }

  /** A flash folder with the settings of plant "Plant1" and the given server port and PIN. */
  public static File flash(int serverPort, String pin) throws Exception
  {
    return flash("Server Port", "" + serverPort, "Client Name", "Plant1", "Host", "127.0.0.1",
        "dialInTime", "06:00", "Pin", pin, "connProfile", "bearer_type=gprs;access_point=internet");
  }

  public String line(int index)
  {
    synchronized(lines)
    {
      return lines.get(index);
    }
  }

  public void type(String line)
  {
    input.println(line);
  }

  /** Waits up to 20 s for an output line that holds text, after the line index from; gives its index. */
  public int await(String text, int from) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    synchronized(lines)
    {
      while(true)
      {
        for(int i = from; i < lines.size(); i++)
          if(lines.get(i).contains(text))
            return i;
        long left = end - System.currentTimeMillis();
        if(left <= 0)
          fail("no line holds '" + text + "' in:\n" + String.join("\n", lines));
        lines.wait(left);
      }
    }
  }

  public int await(String text) throws InterruptedException
  {
    return await(text, 0);
  }

  public boolean printed(String text)
  {
    synchronized(lines)
    {
      return lines.stream().anyMatch(l -> l.contains(text));
    }
  }

  public boolean exited(long millis) throws InterruptedException
  {
    return process.waitFor(millis, TimeUnit.MILLISECONDS);
  }

  public void close()
  {
    process.destroyForcibly();
  }
}
