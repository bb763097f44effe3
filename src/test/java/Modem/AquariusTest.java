/*
 * Runs Modem.Aquarius under MicroEmulator as a separate process through Console and checks three
 * things: its console lines, its serial port (a Plc listener) and what reaches the server. One
 * test instead loads and saves the configuration inside this JVM by reflection. Each process test
 * builds a temporary flash folder holding an app.config, starts the MIDlet with a SIM PIN for the
 * ATCommand stub, and then awaits output lines. A later await that passes an earlier line index as
 * from only matches a line printed after that one.
 */
package Modem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.List;

import module.ModuleConnections;

import org.junit.jupiter.api.Test;

class AquariusTest
{
  @Test
  void startUpOpensTheSerialPortAndIdentifiesToTheServer() throws Exception
  {
    // Port 0 binds any free port, and that port becomes the Server Port in app.config, so the
    // modem's first message arrives at this socket.
    try(ServerSocket server = new ServerSocket(0); Plc plc = new Plc();
        Console modem = Console.midlet("Modem.Aquarius", Console.flash(server.getLocalPort(), "1234"), plc.port(), "1234"))
    {
      modem.await("Watchdog: started, timeout 300 s");
      modem.await("PIN accepted");
      // Blocks for up to the listener's 20 s timeout until the modem's comm:com0 connects to
      // plc.port().
      plc.accept();
      modem.await("Real baud rate: 57600");
      // Without this timeout, accept would wait forever if the modem never connects.
      server.setSoTimeout(20000);
      try(Socket s = server.accept())
      {
        byte[] identify = new byte[64];
        // One read of at most 64 bytes is expected to hold the whole identify text.
        int len = s.getInputStream().read(identify);
        assertEquals("Identify: Plant1", new String(identify, 0, len));
      }
    }
  }

  @Test
  void aMissingKeyStopsTheStartWithoutAConnection() throws Exception
  {
    // These are the keys of Console.flash(int, String) without Host, so the load is expected to
    // fail.
    File flash = Console.flash("Server Port", "8200", "Client Name", "Plant1", "dialInTime", "06:00", "Pin", "1234", "connProfile", "x");
    try(Plc plc = new Plc(); Console modem = Console.midlet("Modem.Aquarius", flash, plc.port(), ""))
    {
      modem.await("Error while loading configuration!");
      // The accept is meant to time out, so 2 s here keeps the test from waiting the full 20 s.
      plc.listener.setSoTimeout(2000);
      assertThrows(SocketTimeoutException.class, plc::accept);
      assertFalse(modem.printed("Connector open"));
    }
  }

  @Test
  void saveConfigurationWritesTheLoadedSettings() throws Exception
  {
    File flash = Console.flash(8200, "1234");
    System.setProperty("module.flash", flash.toString());
    // With module.flash set first, this registers the socket, file and comm schemes with
    // MicroEmulator's ImplFactory, so Aquarius reads this folder without a MIDlet running.
    new ModuleConnections().registerImplementation(null);
    Aquarius aquarius = new Aquarius();
    java.lang.reflect.Method load = Aquarius.class.getDeclaredMethod("load_configuration");
    load.setAccessible(true);
    assertEquals(true, load.invoke(aquarius));

    List<String> loaded = Files.readAllLines(new File(flash, "app.config").toPath());
    assertTrue(aquarius.save_configuration());
    // containsAll allows the save to reorder or add lines, but every loaded line must survive; the
    // second load checks the saved file still loads.
    assertTrue(Files.readAllLines(new File(flash, "app.config").toPath()).containsAll(loaded));
    assertEquals(true, load.invoke(aquarius));
  }

  @Test
  void theSimPinIsEnteredOnlyWhenTheSimAsksForIt() throws Exception
  {
    // Each row gives the PIN the SIM asks for (empty means none), the Pin in app.config, and the
    // expected line; server port 1 is not expected to answer.
    String[][] cases = {{"1234", "1234", "PIN accepted"}, {"1234", "4321", "PIN rejected"}, {"", "1234", "no PIN required"}};
    for(String[] c : cases)
      try(Console modem = Console.midlet("Modem.Aquarius", Console.flash(1, c[1]), 1, c[0]))
      {
        modem.await(c[2]);
      }
  }

  @Test
  void aReceivedSmsIsReadDeletedAndHandedOn() throws Exception
  {
    try(Console modem = Console.midlet("Modem.Aquarius", Console.flash(1, "1234"), 1, ""))
    {
      modem.await("ServerConnection: Workerthread started!");
      // The text goes to the process's standard input, where the ATCommand reader passes it to
      // raise(), which stores the SMS in the next slot and raises +CMTI.
      modem.type("sms +4917 hello");
      int hello = modem.await("Received new message: 'hello' from:+4917");
      modem.type("sms +4917 Please CONNECT TO SERVER now");
      int connect = modem.await("Received new message: 'Please CONNECT TO SERVER now' from:+4917", hello);
      // the first message was deleted, so the second takes its slot
      assertTrue(modem.await("SMS Worker URC-Event: +CMTI: \"MT\",1", hello) < connect);
      // The CONNECT request must lead to a connect call only after that message, which is refused
      // because the logon already succeeded.
      assertTrue(modem.await("ServerConnection.connect: Invalid call because already connected!") > connect);
    }
  }

  @Test
  void anSmsStopEndsTheProgram() throws Exception
  {
    int port = Console.freePort();
    try(Plc plc = new Plc(); Console server = new Console("server.CentralServer", "" + port))
    {
      server.await("listening");
      try(Console modem = Console.midlet("Modem.Aquarius", Console.flash(port, "1234"), plc.port(), ""))
      {
        plc.accept();
        modem.await("Set flow counter to: 5678");
        modem.type("sms +4917 stop");
        int off = modem.await("Watchdog: off");
        modem.await("SMS workerthread ended.", off);
        modem.await("ServerConnection: Workerthread stopped!", off);
        // The process must end by itself within 10 s; notifyMIDletDestroyed in ModuleConnections
        // calls System.exit(0).
        assertTrue(modem.exited(10000));
      }
    }
  }
}
