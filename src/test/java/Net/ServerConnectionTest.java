package Net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Modem.Console;
import Modem.Plc;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerConnectionTest
{
  static Plc plc;
  static Console server;
  static Console modem;

  /** The server stand-in, in another time zone than the module, and the MIDlet logged on to it. */
  @BeforeAll
  static void logOn() throws Exception
  {
    int port = Console.freePort();
    server = new Console("-Duser.timezone=Asia/Kolkata", "server.CentralServer", "" + port);
    server.await("listening");
    plc = new Plc();
    modem = Console.midlet("Modem.Aquarius", Console.flash(port, "1234"), plc.port(), "");
    plc.accept();
    modem.await("Set flow counter to: 5678");
  }

  @AfterAll
  static void stop() throws Exception
  {
    modem.close();
    server.close();
    plc.close();
  }

  @Test
  void logOnSetsTheModuleClockToTheServerTime() throws Exception
  {
    server.await("Identify: Plant1");
    server.await("User=modem.user, Passwd=<PASSWORD>");
    int set = modem.await("Set actual time to: ");
    modem.await("Connected. answer received:access granted;");
    String time = modem.line(set).substring("Set actual time to: ".length());
    String clock = modem.line(set + 1);
    assertTrue(time.endsWith("+22") && clock.endsWith("+22"), clock);
    SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
    long runOn = format.parse(clock.substring(0, 17)).getTime() - format.parse(time.substring(0, 17)).getTime();
    assertTrue(runOn >= 0 && runOn < 5000, time + " " + clock);
    plc.await("1\rTime: " + time.substring(0, 9));
  }

  @Test
  void modemStatusGoesToThePlc() throws Exception
  {
    plc.await("1\rModemdata: 2,  20\r\n");
  }

  @Test
  void telegramsFromThePlcReachTheServer() throws Exception
  {
    plc.send("METER 42\r");
    int meter = server.await("From modem: METER 42");
    assertEquals("From modem: METER 42", server.line(meter));
    plc.send("\u0068\u0003\u0003\u0068\u0001\u0002\u0003\u0006\u0016");
    server.await("From modem: h<03><03>h<01><02><03><06><16>", meter);
    plc.send("TimeAccepted");
    Thread.sleep(1000);
    plc.send("AFTER\r");
    server.await("From modem: AFTER", meter);
    assertFalse(server.printed("TimeAccepted"));
    plc.send("1\rTimeAccepted");
    Thread.sleep(1000);
    plc.send("P");
    Thread.sleep(100);
    plc.send("IECES\r");
    server.await("From modem: PIECES", meter);
  }

  @Test
  void dataFromTheServerReachesThePlc() throws Exception
  {
    server.type("SETPOINT 7");
    plc.await("SETPOINT 7\r\n");
    String values = "VALUE ".repeat(300);
    server.type(values);
    plc.await(values + "\r\n");
  }
}
