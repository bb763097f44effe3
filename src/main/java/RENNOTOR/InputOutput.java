/*
 * Drives a module's general-purpose pins and two analog inputs through AT commands. The
 * constructor registers an AT listener, allocates the two analog channel records and reads the pin
 * lists and sampling interval from a flash config file. Initialize then opens the I/O driver,
 * configures each listed pin, groups the pins into an input and an output port, and starts input
 * polling and periodic sampling of both ADC channels. After that, the listener's unsolicited
 * events keep the latest input bits and raw ADC counts current for the getters, while SetOutput
 * and ClearOutput write the whole output port. DeInitialize removes the ports, releases the pins
 * and closes the driver.
 */
package RENNOTOR;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;
import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Calls must run in the order constructor, Initialize, pin and analog access, then DeInitialize,
 * because only Initialize fills in the port ids and ADC correction values used later.
 */
public class InputOutput
{
	private ATListener lt    = null;
	private ATCommand ATCmd  = null;
	
	// filename of configuration file
	private String config_filename = "file:///A:/io.config";
	
	// input port pins configuration
	private String inputport  = "5,6,7,8,9";
	/**
	 * Port id parsed from the AT^SCPORT reply in Initialize; it stays empty until then and is
	 * reused for polling and in DeInitialize.
	 */
	private String inputport_id = "";

	// output port pins configuration
	private String outputport = "0,1,2,3,4";
	/**
	 * SetOutput and ClearOutput send this id with AT^SSIO, so they need Initialize to have run
	 * first.
	 */
	private String outputport_id = "";

	// intervall for reading analog inputs
	private String analoginput_readintervall = "1000";	//in ms
	
	/**
	 * Last polled input port value, written by the listener and read by the static GetInput;
	 * because the field is static, all instances share it.
	 */
	private static short digi_inputs;
	/**
	 * Local copy of the output port bits; each write sends the whole value, so this copy keeps the
	 * untouched outputs at their level.
	 */
	private short digi_outputs;
	
	/**
	 * Per-channel record: raw_value comes from ^SRADC events, offset and amplification from
	 * AT^SAADC? in Initialize, and value from GetAnalogInput.
	 */
	class AnalogInput
	{
		public int raw_value;
		public int offset;
		public int amplification;
		public int value;
		public int scaling;
		public int scaled_value;
	
		AnalogInput()
		{
			raw_value = 0;
			offset = 0;
			amplification = 0;
			value = 0;
			scaling = 0;
			scaled_value = 0;
		}
	};
	
	/**
	 * Holds channels 0 and 1; the getters index it directly, so their channel argument must be 0
	 * or 1.
	 */
	private AnalogInput ana_input[] = null;
	
	// listener for at events
	class ATListener implements ATCommandListener
	{
		/**
		 * Handles unsolicited results: events other than ^SCPOL and ^SRADC are ignored, and parse
		 * failures are printed rather than thrown back into the AT layer.
		 */
		public void ATEvent(String Event) 
		{
			try
			{
				// callback for periodic poll of the input port
				if(Event.indexOf("^SCPOL:") != -1)
				{
					int posColon;
					int posComma1;
					int posCR;
					
					if((posColon = Event.indexOf(":")) != -1)
					{
						if((posComma1 = Event.indexOf(",", posColon)) != -1)
						{
							if((posCR = Event.indexOf("\r\n", posColon)) != -1)
							{
								// Takes the text from after the first comma up to CRLF, so an
								// event ^SCPOL: 0,5 followed by CRLF stores 5 as the input bits.
								String str_digi_in = Event.substring(posComma1+1,posCR);
								digi_inputs = Short.parseShort(str_digi_in);
							}
						}
					}					
				}
				else if(Event.indexOf("^SRADC:") != -1)  // Callback for ADC
				{
					try
					{
						int posColon;
						int posComma1;
						int posComma2;
						int posCR;
						
						if((posColon = Event.indexOf(":")) != -1)
						{
							if((posComma1 = Event.indexOf(",", posColon)) != -1)
							{
								if((posComma2 = Event.indexOf(",", posComma1 + 1)) != -1)
								{
									if((posCR = Event.indexOf("\r\n", posComma2)) != -1)
									{
										// posColon+2 skips the colon and one space; for ^SRADC:
										// 1,1,2048 the channel is 1, the count is 1 and the raw
										// value is 2048.
										String str_channel = Event.substring(posColon+2, posComma1);
										String str_count = Event.substring(posComma1+1, posComma2);
										short count = Short.parseShort(str_count);
										String str_value = Event.substring(posComma2+1, posCR);
										short channel = Short.parseShort(str_channel);
										
										// Only single-sample reports are stored, matching the
										// count of 1 that Initialize requests with AT^SRADC.
										if(count == 1)
										{
											if(channel >=0 && channel <=1)
											{
												ana_input[channel].raw_value = Short.parseShort(str_value);
											}
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch(Exception excp)
			{
				excp.printStackTrace();
			}
		}
		public	void RINGChanged (boolean SignalState)
		{
		}
			
		public	void DCDChanged (boolean SignalState)
		{
			System.out.println("DCD-Event: "+SignalState);
		}
		
		public	void DSRChanged (boolean SignalState)
		{
			System.out.println("DSR-Event: "+SignalState);
		}
		
		public	void CONNChanged (boolean SignalState)
		{
			System.out.println("CONN-Event: "+SignalState);
		}
	}
	
	// Loads the configuration file from flash
	private boolean load_configuration()
	{
		FileConnection fconn = null;		
		InputStream is = null;
		int size_of_file = 0;
		
		int posStart = 0;
		int posEnd = 0;
		int posColon = 0;
		
		try
		{
			fconn = (FileConnection) Connector.open(config_filename);
			is = fconn.openInputStream();
			
			// Get the number of bytes actually available
			size_of_file = is.available();		
			
			System.out.println("Read "+size_of_file+" bytes of io config file");
			
			// The buffer is sized from available() and filled by a single read call; the loop
			// below is bounded by that same size.
			byte cfg[] = new byte[size_of_file];
			
			is.read(cfg);
			
			String str_cfg = new String(cfg);
			
			// Lines are split on CRLF, and each line is split at its first colon into key and
			// value. A line without a colon, including an empty one, has an empty key.
			while(posStart < size_of_file)
			{
				posEnd = str_cfg.indexOf("\r\n", posStart);
				
				if(posEnd == -1)
					posEnd = size_of_file;

				String line = str_cfg.substring(posStart, posEnd);
				posColon = line.indexOf(":");
				
				String key = line.substring(0, Math.max(posColon, 0));
				// With no colon, posColon is -1 and val becomes the whole line; it is discarded
				// because the empty key matches none of the names below.
				String val = line.substring(posColon+1, posEnd - posStart);
				
				// Keys match case-sensitively, so InputPort: 5,6 sets inputport to 5,6 after the
				// trim; unknown keys are skipped and the defaults stay.
				if(key.compareTo("InputPort") == 0)
					inputport = val.trim();
				else if(key.compareTo("OutputPort") == 0)
					outputport = val.trim();
				else if(key.compareTo("AnalogInputReadIntervall") == 0)
					analoginput_readintervall = val.trim();

				// Skips the CRLF pair; after the last line posEnd equals the file size, so
				// posStart moves past it and the loop ends.
				posStart = posEnd+2;	//next line
			}
			is.close();
			fconn.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Fields not assigned before the failure keep their defaults; the constructor ignores
			// this result.
			return false;
		}	
		
		return true;
	}

	/**
	 * Recomputes from the latest raw count on each call and also stores the result in value. For
	 * example, raw 2500, offset 100 and amplification 4096 give 2400*4096/4096 = 2400; if
	 * amplification is still 0, the result is 0.
	 */
	public int GetAnalogInput(int channel)
	{
		// Calculate value (value = (raw value - offset) * amplification / 4096)
		ana_input[channel].value = (ana_input[channel].raw_value - ana_input[channel].offset) * ana_input[channel].amplification / 4096;
		
		return ana_input[channel].value; 
	}
	
	/**
	 * Uses the same corrected value as GetAnalogInput without storing it, then maps it onto
	 * 0..max_scale with integer division.
	 */
	public int GetScaledAnalogInput(int channel, int max_scale, boolean bCurrent)
	{
		int retval = 0;
		
		// Calculate value (value = (raw value - offset) * amplification / 4096)
		int val = (ana_input[channel].raw_value - ana_input[channel].offset) * ana_input[channel].amplification / 4096;
		
		// bCurrent selects the mapping. Without it, 0..5000 scales directly, so 2500 with
		// max_scale 100 gives 50.
		if(bCurrent)
		{
			// Error Detection: values below 800 indicate an error
			if(val < 800)
				return -1;
			// Values from 800 to 999 clamp to 0; above that, val 3000 with max_scale 100 gives
			// 2000*100/4000 = 50.
			if(val < 1000)
				return 0;
			else
				retval = (val - 1000) * max_scale / 4000;
		}
		else
		{
			// scale the range 0..5000 to 0..max_scale
			retval = val * max_scale / 5000;
		}

		return retval;		
	}
	
	
	// returns true if input i is high
	public static boolean GetInput(int number)
	{
		// Tests one bit of the last polled port value, e.g. number 2 uses mask 4; the result is
		// only as fresh as the listener's last ^SCPOL event.
		return (digi_inputs & (1 << number)) == (1 << number);
	}

	// returns true if output i is high
	public boolean GetOutput(int number)
	{
		// Reflects the bits last written by this object, not a read-back from the pins.
		return (digi_outputs & (1 << number)) == (1 << number);
	}
	
	// sets the ouput i to low potential
	public void ClearOutput(int number)
	{
		// Clearing bit 0 of 7 gives 6, which is sent as the whole port value; the local bit
		// changes even when the send fails.
		digi_outputs &= ~(1 << number);

		try
		{
			// write output port lines
			String response = ATCmd.send("AT^SSIO=" + outputport_id + "," + digi_outputs + "\r");			
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while activating polling for input port. Response was: "+ response);
			}
		}
		catch(ATCommandFailedException excp)
		{
			excp.printStackTrace();
		}		
	}
	
	// sets the ouput i to high potential
	public void SetOutput(int number)
	{		
		// For example, from 5 (binary 101), number 1 gives 7, and AT^SSIO is sent with the output
		// port id and 7.
		digi_outputs |= (1 << number);
		
		try
		{
			// write output port lines
			String response = ATCmd.send("AT^SSIO=" + outputport_id + "," + digi_outputs + "\r");			
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while activating polling for input port. Response was: "+ response);
			}
		}
		catch(ATCommandFailedException excp)
		{
			excp.printStackTrace();
		}
	}

	public void Initialize()
	{
		int pos = 0;
		
		try
		{
			// Open general purpose io driver
			String response = ATCmd.send("AT^SPIO=1\r");			
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while open general purpose io driver: response was: "+response);
			}
			
			// setup input port lines
			if(inputport.compareTo("") != 0)
			{
				pos = 0;
				
				// Splits the comma list by hand, so 5,6,7 yields pins 5, 6 and 7; input pins get a
				// last parameter of 0 here and output pins get 1 below.
				while(pos < inputport.length())
				{
					int posEnd = inputport.indexOf(",", pos);
					if(posEnd == -1)
						posEnd = inputport.length();
					
					String pin = inputport.substring(pos, posEnd);
					
					response = ATCmd.send("AT^SCPIN=1,"+pin+",0\r");			
					if(response.indexOf("ERROR") != -1)
					{
						System.out.println("Error while configuring pin:"+pin+" response was: "+ response);
					}
					
					pos = posEnd+1;
				}
				
				// Groups the configured pins into one port; the text after ^SCPORT: and one space,
				// up to CRLF, is kept as the port id.
				response = ATCmd.send("AT^SCPORT=" + inputport + "\r");
				
				if((pos = response.indexOf("^SCPORT:")) != -1)
				{
					int posCRLF = response.indexOf("\r\n",pos);
					inputport_id = response.substring(pos+9, posCRLF);
				}
				else
				{
					System.out.println("Error while extracting input port id\n");
				}
				
			}
			
			// activate polling for input port
			response = ATCmd.send("AT^SCPOL=1," + inputport_id + "\r");			
			// From here on, input changes arrive as ^SCPOL events, which the listener turns into
			// the input bits.
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while activating polling for input port. Response was: "+ response);
			}
			
			// setup output port lines
			pos = 0;
			if(outputport.compareTo("") != 0)
			{
				while(pos < outputport.length())
				{
					int posEnd = outputport.indexOf(",", pos);
					if(posEnd == -1)
						posEnd = outputport.length();
					
					String pin = outputport.substring(pos, posEnd);
					
					response = ATCmd.send("AT^SCPIN=1,"+pin+",1\r");			
					if(response.indexOf("ERROR") != -1)
					{
						System.out.println("Error while configuring pin:"+pin+" response was: "+ response);
					}					
					pos = posEnd+1;
				}

				response = ATCmd.send("AT^SCPORT=" + outputport + "\r");
				
				if((pos = response.indexOf("^SCPORT:")) != -1)
				{
					int posCRLF = response.indexOf("\r\n",pos);
					outputport_id = response.substring(pos+9, posCRLF);
				}
				else
				{
					System.out.println("Error while extrating output port id\n");
				}				
			}
			
			// read correction values for analog inputs
			response = ATCmd.send("AT^SAADC?\r");
			int posComma1;
			int posComma2;
			int posComma3;
			int posCR;

			// The reply lists offset and amplification for channel 0, then for channel 1; if a
			// field is missing or cannot be parsed, it and every later field keep the default of
			// 0.
			if((pos = response.indexOf("^SAADC:")) != -1)
			{
				if((posComma1 = response.indexOf(",", pos)) != -1)
				{
					if(((posComma2 = response.indexOf(",", posComma1 + 1)) != -1))
					{
						if(((posComma3 = response.indexOf(",", posComma2 + 1)) != -1))
						{
							if(((posCR = response.indexOf("\r\n", posComma3 + 1)) != -1))
							{							
								try
								{
									String str = response.substring(pos+8, posComma1);
									ana_input[0].offset = Short.parseShort(str);
									
									str = response.substring(posComma1+1, posComma2);
									ana_input[0].amplification = Short.parseShort(str);
									
									str = response.substring(posComma2+1, posComma3);
									ana_input[1].offset = Short.parseShort(str);
									
									str = response.substring(posComma3+1, posCR);
									ana_input[1].amplification = Short.parseShort(str);															
								}
								catch(Exception excp)
								{
									System.out.println("Error while reading corretion values for analog inputs.");
									excp.printStackTrace();
								}
							}
						}
					}
				}
			}
			
			
			// start sample process for 1st channel
			response = ATCmd.send("AT^SRADC=0,1," + analoginput_readintervall + "\r");
			// Each channel samples every analoginput_readintervall ms with a count of 1, so the
			// listener accepts its reports.
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while starting analog input periodic measurement for channel 1:"+response);
			}
			
			// start sample process for 2nd channel
			response = ATCmd.send("AT^SRADC=1,1," + analoginput_readintervall + "\r");
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while starting analog input periodic measurement for channel 2:"+response);
			}			
		}
		catch(ATCommandFailedException excp)
		{
			// A single failed command lands here and skips every remaining setup step.
			excp.printStackTrace();
		}		
	}

	
	public void DeInitialize()
	{		
		try
		{
			// Each port is deleted by its id before its pins are released, and the input port is
			// handled before the output port.
			if(inputport.compareTo("") != 0)
			{				
				int pos = 0;
				String response = ATCmd.send("AT^SDPORT=" + inputport_id + "\r");			
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while deleting input port id\n");

				while(pos < inputport.length())
				{
					int posEnd = inputport.indexOf(",", pos);
					if(posEnd == -1)
						posEnd = inputport.length();
					
					String pin = inputport.substring(pos, posEnd);
					
					response = ATCmd.send("AT^SCPIN=0,"+pin+",0\r");			
					if(response.indexOf("ERROR") != -1)
					{
						System.out.println("Error while closing pin:"+pin+" response was: "+ response);
					}					
					pos = posEnd+1;
				}
			}
						
			if(outputport.compareTo("") != 0)
			{
				int pos = 0;
				String response = ATCmd.send("AT^SDPORT=" + outputport_id + "\r");			
				if(response.indexOf("ERROR") != -1)
					System.out.println("Error while deleting output port id\n");

				while(pos < outputport.length())
				{
					int posEnd = outputport.indexOf(",", pos);
					if(posEnd == -1)
						posEnd = outputport.length();
					
					String pin = outputport.substring(pos, posEnd);
					
					response = ATCmd.send("AT^SCPIN=0,"+pin+",0\r");			
					if(response.indexOf("ERROR") != -1)
					{
						System.out.println("Error while closing pin:"+pin+" response was: "+ response);
					}					
					pos = posEnd+1;
				}
			}
		
			// Close general purpose io driver						
			String response = ATCmd.send("AT^SPIO=0\r");			
			if(response.indexOf("ERROR") != -1)
			{
				System.out.println("Error while open general purpose io driver: response was: "+response);
			}
		}
		catch(ATCommandFailedException excp)
		{
			excp.printStackTrace();
		}		
	}

	public InputOutput()
	{
		try
		{
			// The listener is registered before any command is sent, so events triggered by
			// Initialize reach it.
			lt = new ATListener();
			ATCmd = new ATCommand(false);
			ATCmd.addListener(lt);
			
			// Both channel records exist before Initialize starts sampling, so the listener and
			// getters can index channels 0 and 1.
			ana_input = new AnalogInput[2];
			
			ana_input[0] = new AnalogInput();
			ana_input[1] = new AnalogInput();

			// read the port settings before Initialize uses them
			load_configuration();
		}
		catch (ATCommandFailedException e) 
		{
			System.out.println("InputOutput:"); 
			e.printStackTrace();
		}
	}
};
