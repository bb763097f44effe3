package RENNOTOR;

import javax.microedition.midlet.MIDlet;

/**
 * Example for InputOutput: sets and clears an output, prints the inputs and both analog
 * channels a few times as they arrive, then closes the I/O again.
 */
public class IOExample extends MIDlet
{
	public void startApp()
	{
		InputOutput io = new InputOutput();
		io.Initialize();

		io.SetOutput(0);
		System.out.println("Output 0 is " + io.GetOutput(0));
		io.ClearOutput(0);
		System.out.println("Output 0 is " + io.GetOutput(0));

		for(int i = 0; i < 10; i++)
		{
			System.out.println("Inputs 0..2: " + InputOutput.GetInput(0) + " " + InputOutput.GetInput(1) + " " + InputOutput.GetInput(2)
				+ ", analog 0: " + io.GetAnalogInput(0) + " (" + io.GetScaledAnalogInput(0, 100, false) + " %)"
				+ ", analog 1: " + io.GetAnalogInput(1) + " (" + io.GetScaledAnalogInput(1, 100, true) + " % of 4..20 mA)");
			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException e)
			{
			}
		}

		io.DeInitialize();
		notifyDestroyed();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
