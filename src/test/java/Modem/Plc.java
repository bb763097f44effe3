/*
 * Plays the PLC at the module's serial port, which is a TCP listener that the modem's comm:com0
 * connects to. After accept(), a daemon thread copies every received byte into a shared buffer,
 * and tests either send text back or wait until the buffer holds some text. accept() must run
 * before send(), which otherwise meets a null socket. The buffer is read under its own lock, and
 * the reader's notifyAll wakes waiters.
 */
package Modem;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** The PLC's end of the module's serial port: a TCP listener on this machine. */
public class Plc implements AutoCloseable
{
  public final ServerSocket listener;
  private Socket socket;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();

  public Plc() throws Exception
  {
    listener = new ServerSocket(0);
    listener.setSoTimeout(20000);
  }

  public int port()
  {
    return listener.getLocalPort();
  }

  /** Waits for the modem to open its serial port. */
  public void accept() throws Exception
  {
    socket = listener.accept();
    InputStream in = socket.getInputStream();
    Thread reader = new Thread(() -> {
      try
      {
        // Reading byte by byte makes each byte visible to await at once; the loop ends at -1 when
        // the modem closes, and errors end the thread quietly.
        for(int b; (b = in.read()) != -1; )
          synchronized(received)
          {
            received.write(b);
            received.notifyAll();
          }
      }
      catch(Exception e)
      {
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  public void send(String data) throws Exception
  {
    socket.getOutputStream().write(data.getBytes("ISO-8859-1"));
  }

  public String received() throws Exception
  {
    synchronized(received)
    {
      return received.toString("ISO-8859-1");
    }
  }

  /** Waits up to 20 s until what the PLC received holds text. */
  public void await(String text) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    synchronized(received)
    {
      // The whole buffer is decoded on each pass, so text can match anywhere since accept, not
      // only in new bytes; wait releases the lock so the reader can append.
      while(!received.toString("ISO-8859-1").contains(text))
      {
        long left = end - System.currentTimeMillis();
        if(left <= 0)
          fail("the PLC did not receive '" + text + "' but:\n" + received.toString("ISO-8859-1"));
        received.wait(left);
      }
    }
  }

  public void close() throws Exception
  {
    listener.close();
    // The socket is null when accept never ran or timed out.
    if(socket != null)
      socket.close();
  }
}
