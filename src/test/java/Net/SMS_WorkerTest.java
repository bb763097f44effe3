package Net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siemens.icm.io.ATCommand;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SMS_WorkerTest
{
  @Test
  @Order(1)
  void messagesStoredAtStartUpAreHandedOnAndDeleted() throws Exception
  {
    ATCommand module = new ATCommand(false);
    ATCommand.raise("sms +4910 already read");
    ATCommand.raise("sms +4911 not yet read");
    module.send("AT+CMGR=1\r");
    assertTrue(module.send("AT+CMGL=\"REC READ\"\r").contains("already read"));
    assertTrue(module.send("AT+CMGL=\"REC UNREAD\"\r").contains("not yet read"));

    SMS_Worker worker = new SMS_Worker(null);
    StringBuffer received = new StringBuffer();
    worker.RegisterSMS_Receiver((number, text) -> received.append(number + ": " + text));
    worker.start();
    for(int i = 0; i < 50 && received.length() == 0; i++)
      Thread.sleep(100);
    Thread.sleep(200);
    worker.shutdown();
    worker.join(5000);
    assertEquals("+4911: not yet read", received.toString());
    assertEquals("\r\nOK\r\n", module.send("AT+CMGL=\"REC READ\"\r"));
    assertEquals("\r\nOK\r\n", module.send("AT+CMGL=\"REC UNREAD\"\r"));
  }

  @Test
  @Order(2)
  void queuedMessagesAreSentInOrder() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    System.setOut(new PrintStream(out, true));
    try
    {
      SMS_Worker worker = new SMS_Worker(null);
      worker.start();
      SMS_Worker.SendMessage("+4912", "first");
      SMS_Worker.SendMessage("+4912", "second @ home");
      for(int i = 0; i < 100 && !out.toString().contains("SMS to +4912: second"); i++)
        Thread.sleep(100);
      worker.shutdown();
      worker.join(5000);
      assertFalse(worker.isAlive());
    }
    finally
    {
      System.setOut(console);
    }
    String sent = out.toString();
    int first = sent.indexOf("SMS to +4912: first\n");
    // "@" is 0 in the GSM alphabet
    int second = sent.indexOf("SMS to +4912: second \u0000 home\n");
    assertTrue(first != -1 && second > first, sent);
  }
}
