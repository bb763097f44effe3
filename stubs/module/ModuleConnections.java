// Stand-in for the module's own connections, loaded by MicroEmulator with --impl:
// socket: (the GPRS profile parameters dropped), file:///A:/ (the flash, a folder given by
// the system property module.flash) and comm:com0 (the serial port, a TCP connection to the
// host:port given by the system property module.com0).
package module;

import com.siemens.icm.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class ModuleConnections extends ConnectorAdapter implements ImplementationInitialization
{
  public void registerImplementation(Map parameters)
  {
    ImplFactory.registerGCF("socket", this);
    ImplFactory.registerGCF("file", this);
    ImplFactory.registerGCF("comm", this);
  }

  public void notifyMIDletStart()
  {
  }

  // the module's Java program ends with its MIDlet
  public void notifyMIDletDestroyed()
  {
    System.exit(0);
  }

  public Connection open(String name, int mode, boolean timeouts) throws IOException
  {
    int posParams = name.indexOf(';');
    if(name.startsWith("socket:"))
      return new org.microemu.cldc.socket.Connection().open(posParams == -1 ? name : name.substring(0, posParams));
    if(name.startsWith("file:///A:/"))
      return new FlashFile(new File(System.getProperty("module.flash", "flash"), name.substring(11)));
    if(name.startsWith("comm:com0"))
      return new SerialPort(name);
    throw new IOException("No such connection: " + name);
  }

  abstract static class Streams
  {
    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    public DataInputStream openDataInputStream() throws IOException
    {
      return new DataInputStream(openInputStream());
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
      return new DataOutputStream(openOutputStream());
    }
  }

  static class FlashFile extends Streams implements FileConnection
  {
    private final File file;

    FlashFile(File file)
    {
      this.file = file;
    }

    public InputStream openInputStream() throws IOException
    {
      return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException
    {
      return new FileOutputStream(file);
    }

    public void close()
    {
    }
  }

  static class SerialPort extends Streams implements CommConnection
  {
    private final Socket socket;
    private int baudrate = 0;

    SerialPort(String name) throws IOException
    {
      String plc = System.getProperty("module.com0", "127.0.0.1:5000");
      socket = new Socket(plc.substring(0, plc.lastIndexOf(':')), Integer.parseInt(plc.substring(plc.lastIndexOf(':') + 1)));
      int pos = name.indexOf(";baudrate=");
      if(pos != -1)
      {
        int posEnd = name.indexOf(';', pos + 1);
        baudrate = Integer.parseInt(name.substring(pos + 10, posEnd == -1 ? name.length() : posEnd));
      }
    }

    public int getBaudRate()
    {
      return baudrate;
    }

    /**
     * Any rate is stored unchecked and then reported by getBaudRate (0 when the name gave none),
     * whereas a CommConnection may pick another supported rate when the requested one is not
     * supported.
     */
    public int setBaudRate(int baudrate)
    {
      int old = this.baudrate;
      this.baudrate = baudrate;
      return old;
    }

    public InputStream openInputStream() throws IOException
    {
      return socket.getInputStream();
    }

    public OutputStream openOutputStream() throws IOException
    {
      return socket.getOutputStream();
    }

    public void close() throws IOException
    {
      socket.close();
    }
  }
}
