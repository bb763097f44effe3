// Stand-in for the central server: a small Java SE program that logs a modem on with a fresh
// RSA key, then relays between its standard input and the modem.
// Arguments: [port [user password [last values]]]
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;

public class CentralServer
{
  private static volatile OutputStream modem = null;

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8200;
    String user = args.length > 2 ? args[1] : "modem.user";
    String password = args.length > 2 ? args[2] : "<PASSWORD>";
    String lastValues = args.length > 3 ? args[3] : "12,34,5678,";

    Thread console = new Thread()
    {
      public void run()
      {
        try
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
          String line;
          while((line = in.readLine()) != null)
          {
            if(modem != null)
              modem.write((line + "\r\n").getBytes());
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    };
    console.setDaemon(true);
    console.start();

    ServerSocket server = new ServerSocket(port);
    System.out.println("Central server listening on port " + port);
    while(true)
    {
      try(Socket s = server.accept())
      {
        serve(s, "User=" + user + ", Passwd=" + password, lastValues);
      }
      catch(Exception e)
      {
        System.out.println("Connection ended: " + e);
      }
      modem = null;
    }
  }

  private static void serve(Socket s, String credentials, String lastValues) throws Exception
  {
    InputStream in = s.getInputStream();
    OutputStream out = s.getOutputStream();
    byte[] buffer = new byte[1024];

    int len = in.read(buffer);
    System.out.println(new String(buffer, 0, Math.max(len, 0)));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair key = generator.generateKeyPair();
    RSAPublicKey pub = (RSAPublicKey)key.getPublic();
    out.write(("<RSAKeyValue><Modulus>" + base64(pub.getModulus()) + "</Modulus><Exponent>"
        + base64(pub.getPublicExponent()) + "</Exponent></RSAKeyValue>").getBytes());

    byte[] block = new byte[128];
    new DataInputStream(in).readFully(block);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
    String logon = new String(rsa.doFinal(block));
    System.out.println(logon);

    // a refused modem is not relayed to, but is read until it hangs up
    if(!logon.equals(credentials))
      out.write("access denied".getBytes());
    else
    {
      SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
      Date now = new Date();
      int quarters = TimeZone.getDefault().getOffset(now.getTime()) / 900000;
      out.write(("access granted;" + format.format(now) + String.format("%+03d", quarters) + ";" + lastValues + ";").getBytes());
      modem = out;
    }

    while((len = in.read(buffer)) != -1)
    {
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < len; i++)
      {
        int b = buffer[i] & 0xff;
        text.append(b >= 32 && b < 127 ? String.valueOf((char)b) : String.format("<%02x>", b));
      }
      System.out.println("From modem: " + text);
    }
    System.out.println("Modem disconnected");
  }

  // Base64 of the unsigned big-endian number
  private static String base64(BigInteger number)
  {
    byte[] bytes = number.toByteArray();
    if(bytes[0] == 0)
      bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
    return Base64.getEncoder().encodeToString(bytes);
  }
}
