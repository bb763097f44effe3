/*
 * Checks how the modem behaves when the server refuses its logon, goes away, or is disconnected on
 * purpose. The first two tests run the MIDlet and a server.CentralServer process and watch their
 * output and what the PLC receives. The third builds a ServerConnection inside this JVM and polls
 * get_connectionState through a connect, a disconnect and a reconnect.
 */
package Net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modem.Aquarius;
import Modem.Console;
import Modem.Plc;

import module.ModuleConnections;

import org.junit.jupiter.api.Test;

class ConnectionLossTest
{
  @Test
  void aRefusedLogonIsReported() throws Exception
  {
    int port = Console.freePort();
    // With the extra arguments modem.user and other, the test expects the server to deny the
    // logon.
    try(Console server = new Console("server.CentralServer", "" + port, "modem.user", "other");
        Plc plc = new Plc())
    {
      server.await("listening");
      try(Console modem = Console.midlet("Modem.Aquarius", Console.flash(port, "1234"), plc.port(), ""))
      {
        int error = modem.await("Error: couldn't log on!");
        modem.await("Answer was: access denied", error);
        server.await("Modem disconnected");
        assertFalse(modem.printed("Set flow counter"));
      }
    }
  }

  @Test
  void whenTheServerIsGoneTheModemClosesItsSide() throws Exception
  {
    int port = Console.freePort();
    try(Plc plc = new Plc(); Console server = new Console("server.CentralServer", "" + port))
    {
      server.await("listening");
      try(Console modem = Console.midlet("Modem.Aquarius", Console.flash(port, "1234"), plc.port(), ""))
      {
        plc.accept();
        // Waits for a Modemdata report of 2, which is sent while logged on, and checks that no
        // report of 1 came yet, so a later 1 must follow the server's close.
        plc.await("1\rModemdata: 2,");
        assertFalse(plc.received().contains("1\rModemdata: 1,"));
        server.close();
        // Sending PLC data every 200 ms, at most 50 times (about 10 s), gives the modem traffic
        // for the closed server; the loop stops once the 1 report has arrived.
        for(int i = 0; i < 50 && !plc.received().contains("1\rModemdata: 1,"); i++)
        {
          plc.send("METER 42\r");
          Thread.sleep(200);
        }
        plc.await("1\rModemdata: 1,");
      }
    }
  }

  @Test
  void disconnectClosesTheConnectionOnce() throws Exception
  {
    int port = Console.freePort();
    try(Console server = new Console("server.CentralServer", "" + port); Plc plc = new Plc())
    {
      server.await("listening");
      System.setProperty("module.com0", "127.0.0.1:" + plc.port());
      new ModuleConnections().registerImplementation(null);
      new Aquarius();
      ServerConnection connection = new ServerConnection("127.0.0.1", "" + port, "Plant1", "modem.user", "<PASSWORD>", "");
      connection.start();
      plc.accept();
      connection.connect();
      // Polls up to 100 × 100 ms (10 s) for state 2, which the test treats as connected; a timeout
      // here is not asserted and shows up in the later checks.
      for(int i = 0; i < 100 && connection.get_connectionState() != 2; i++)
        Thread.sleep(100);

      assertTrue(connection.disconnect());
      int gone = server.await("Modem disconnected");
      for(int i = 0; i < 100 && connection.get_connectionState() != 4; i++)
        Thread.sleep(100);
      assertEquals(4, connection.get_connectionState());
      // A second disconnect in state 4 returns false, and connect from there returns true and must
      // send a new Identify after the disconnect line.
      assertFalse(connection.disconnect());
      assertTrue(connection.connect());
      server.await("Identify: Plant1", gone);
    }
  }
}
