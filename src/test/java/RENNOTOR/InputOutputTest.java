/*
 * Drives InputOutput inside this JVM against the ATCommand stub. The tests run in a fixed order
 * because they share one InputOutput and the stub's static port and ADC state. System.out is
 * captured from the start, so the stub's port lines and InputOutput's log can be checked;
 * printed() returns what was written since its last call and clears it.
 */
package RENNOTOR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siemens.icm.io.ATCommand;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import module.ModuleConnections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InputOutputTest
{
  static final ByteArrayOutputStream out = new ByteArrayOutputStream();
  static final PrintStream console = System.out;
  static InputOutput io;

  /** InputOutput with the shipped io.config: input port 1 on pins 5,6,7, output port 2 on pins 0,1,2. */
  @BeforeAll
  static void initialize()
  {
    System.setOut(new PrintStream(out, true));
    // The relative path resolves against the working directory of the test run, where the flash
    // folder with io.config lies.
    System.setProperty("module.flash", "flash");
    new ModuleConnections().registerImplementation(null);
    io = new InputOutput();
    io.Initialize();
  }

  @AfterAll
  static void restore()
  {
    System.setOut(console);
  }

  static String printed()
  {
    String text = out.toString();
    out.reset();
    return text;
  }

  @Test
  @Order(1)
  void initializeOpensThePortsOfIoConfig()
  {
    String text = printed();
    assertTrue(text.contains("Read 69 bytes of io config file"), text);
    assertFalse(text.contains("Error"), text);
  }

  @Test
  @Order(2)
  void outputsChangeTheirBitAndSendThePort()
  {
    io.SetOutput(1);
    assertTrue(io.GetOutput(1));
    // Output 1 is bit 1, so the three pins of port 2 get the value 2 (binary 010).
    assertEquals("Port 2 (pins 0,1,2) set to 2\n", printed());
    io.SetOutput(0);
    io.ClearOutput(1);
    assertFalse(io.GetOutput(1));
    assertTrue(io.GetOutput(0));
    // SetOutput(0) first prints 3 (bits 0 and 1 set), and ClearOutput(1) then prints 1, so only
    // the end of the text is checked.
    assertTrue(printed().endsWith("Port 2 (pins 0,1,2) set to 1\n"));
  }

  @Test
  @Order(3)
  void inputsAreReadAsReported()
  {
    // Port 1 reports 5, binary 101, so inputs 0 and 2 read true and input 1 reads false.
    ATCommand.raise("^SCPOL: 1,5");
    assertTrue(InputOutput.GetInput(0));
    assertFalse(InputOutput.GetInput(1));
    assertTrue(InputOutput.GetInput(2));
  }

  @Test
  @Order(4)
  void analogReadingsAreCorrectedAndScaled()
  {
    ATCommand.raise("^SRADC: 0,1,2500");
    assertEquals(2500, io.GetAnalogInput(0));
    assertEquals(50, io.GetScaledAnalogInput(0, 100, false));
    ATCommand.raise("^SRADC: 2,1,1234");
    // Neither event changes channel 0: one names channel 2, the other has 2 instead of 1 in its
    // second field.
    ATCommand.raise("^SRADC: 0,2,1234");
    assertEquals(2500, io.GetAnalogInput(0));

    // Pairs of raw reading and expected percent on the 4..20 mA range; 700 lies below where that
    // range starts and is expected to give -1.
    int[][] current = {{3000, 50}, {900, 0}, {700, -1}};
    for(int[] c : current)
    {
      ATCommand.raise("^SRADC: 1,1," + c[0]);
      assertEquals(c[1], io.GetScaledAnalogInput(1, 100, true));
    }
  }

  @Test
  @Order(5)
  void deInitializeDeletesBothPorts() throws Exception
  {
    io.DeInitialize();
    ATCommand module = new ATCommand(false);
    // Both port ids were deleted in the stub, so deleting them again answers ERROR.
    assertTrue(module.send("AT^SDPORT=1\r").contains("ERROR"));
    assertTrue(module.send("AT^SDPORT=2\r").contains("ERROR"));
  }
}
