/*
 * Bridges a serial line to a TCP server on its own thread: connect(), disconnect() and shutdown()
 * only set flags and connectionState, and run() polls that state and does the work. State 1 logs
 * in through do_connect(), 2 relays bytes both ways, 3 closes the socket and either retries or
 * moves to 4, and 4 waits for shutdown. While the link is up the loop also sends a time telegram
 * to the serial side until it answers TimeAccepted. On every pass it sends a modem status line
 * through updatePLCInfo(). The static connection settings are shared by all instances, so each
 * constructor call overwrites them.
 */
package Net;

import Modem.Aquarius;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.bouncycastle.util.encoders.Hex;

import com.siemens.icm.misc.Watchdog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class ServerConnection extends Thread {

    /**
     * Static, so they are read by do_connect() of every instance and replaced by whichever
     * constructor ran last.
     */
    static String destHost = "203.0.113.10";
    static String destPort = "820";
    static String connProfile = "";
    static String COMopenString = "comm:com0;blocking=off;baudrate=57600;parity=even;autocts=off;autorts=off";

    static String plantName = "";
    static String userName = "";
    static String password = "";

    private SocketConnection sc = null;
    private InputStream is = null;
    private OutputStream os = null;

    private CommConnection commConn = null;
    private InputStream comInStream = null;
    private OutputStream comOutStream = null;


    /**
     * Set to end the run() loop, either by state 4 after shutdown or by an interrupted sleep.
     */
    private volatile boolean bBreak = false;
    private volatile boolean bDisconnect = false;
    /**
     * 0 idle, 1 connecting, 2 relaying, 3 closing, 4 stopped; written by the public methods on the
     * caller's thread and by run(), hence volatile.
     */
    private volatile int connectionState = 0;
    /**
     * Pause after each loop pass; the value 0 also serves as the quit signal checked in states 3
     * and 4.
     */
    private volatile int sleep_time = 100;
    /**
     * Time of the last serial activity, set on login and on each incoming serial message, and
     * reset to 0 whenever the link is torn down.
     */
    private long t_last_plc_message = 0;
    /**
     * Last status telegram and its send time, used by updatePLCInfo() to suppress repeats.
     */
    private String lastTelegramSent = "";
    private long tLastSend = 0;


    public ServerConnection(String host, String port, String plant, String user, String passwd, String profile) {
        destHost = host;
        destPort = port;
        plantName = plant;
        userName = user;
        password = passwd;
        connProfile = profile;
    }


    /**
     * Lets a caller detect a silent serial side; 0 means no link has been up since start or since
     * the last teardown.
     */
    public long get_last_plc_message_time() {
        return t_last_plc_message;
    }


    /**
     * Logs in to the server: sends the identify text, parses an RSA public key from the reply,
     * sends the PKCS#1-encrypted credentials and checks for "access granted". It returns false on
     * a bad reply, a timeout or an I/O error and leaves closing the socket to the caller.
     */
    private boolean do_connect() {
        int count = 0;
        try {
            String openParm = "socket://" + destHost + ":" + destPort + ";" + connProfile;
            System.out.println("Connector open: " + openParm);
            // Open the socket connection up according to the String
            sc = (SocketConnection) Connector.open(openParm);
            // DELAY 0 turns off send coalescing so short telegrams leave at once.
            sc.setSocketOption(SocketConnection.DELAY, 0);

            System.out.println("Host: " + sc.getAddress() + " connected to: " + sc.getLocalAddress());

            // Open input and output streams on the socket
            is = sc.openInputStream();
            os = sc.openOutputStream();

            String outTxt = "Identify: " + plantName;
            os.write(outTxt.getBytes());

            //get public parameters (modulus,exponent)
            while (is.available() == 0) {
                //wait until something is available
                if (count++ > 200)           //2s
                    throw new IOException();
                Thread.sleep(10);
            }

            // Read up to 256 bytes of data - RSA Parameters
            byte[] answer = new byte[256];
            // A single read of at most 256 bytes; the rest of the buffer stays zero, and those
            // zero bytes end up in the string built from it.
            is.read(answer);

            String strPublicParameters = new String(answer);

            int pos1, pos2;

            if (((pos1 = strPublicParameters.indexOf("<Modulus>")) == -1)
                    || ((pos2 = strPublicParameters.indexOf("</Modulus")) == -1)) {
                System.out.println("Unexpected answer from server!"); //debug
                return false;
            }
            // Skips the 9 characters of "<Modulus>" so the substring holds only the Base64 text.
            pos1 += 9;
            String strModulus = strPublicParameters.substring(pos1, pos2);


            if (((pos1 = strPublicParameters.indexOf("<Exponent>")) == -1)
                    || ((pos2 = strPublicParameters.indexOf("</Exponent>")) == -1)) {
                System.out.println("Unexpected answer from server!"); //debug
                return false;
            }
            // Skips the 10 characters of "<Exponent>".
            pos1 += 10;
            String strExponent = strPublicParameters.substring(pos1, pos2);


            // decode modulus
            ByteArrayOutputStream modulusBytes = new ByteArrayOutputStream();
            Base64Encoder baseEnc1 = new Base64Encoder();
            baseEnc1.decode(strModulus, modulusBytes);
            // Going through hex keeps the value unsigned: a leading byte 0x80 becomes "80", which
            // is 128, whereas the two's-complement reading of those bytes would give a negative
            // number.
            String strModHex = new String(Hex.encode(modulusBytes.toByteArray()));

            BigInteger modulus = new BigInteger(strModHex, 16);

            // decode exponent
            ByteArrayOutputStream exponentBytes = new ByteArrayOutputStream();
            Base64Encoder baseEnc2 = new Base64Encoder();
            baseEnc2.decode(strExponent, exponentBytes);
            String strExpHex = new String(Hex.encode(exponentBytes.toByteArray()));

            BigInteger exponent = new BigInteger(strExpHex, 16);


            AsymmetricBlockCipher eng = new RSAEngine();
            RSAKeyParameters pubParameters = new RSAKeyParameters(false, modulus, exponent);
            // Wrapping the raw RSA engine adds PKCS#1 padding; init(true, …) with the public key
            // selects encryption.
            eng = new PKCS1Encoding(eng);
            eng.init(true, pubParameters);

            String credentials = "User="+userName+", Passwd="+password;
            byte[] credentialBytes = credentials.getBytes();
            // If encryption throws, this empty array is written, so no credential bytes are sent
            // and the login then depends on the server's next reply.
            byte[] enc_credentials = new byte[0];
            try {
                enc_credentials = eng.processBlock(credentialBytes, 0, credentialBytes.length);
            } catch (Exception e) {
                System.out.println("RSA: failed - exception " + e.toString()); //debug
            }
            os.write(enc_credentials);


            // count is not reset, so the 200 steps of 10 ms, about 2 s, are shared by both waits.
            while (is.available() == 0) {
                //wait until something is available
                if (count++ > 200) {
                    System.out.println("Timeout");
                    throw new IOException();
                }
                Thread.sleep(10);
            }

            System.out.println("Received answer");
            // Read answer - max 256 Bytes
            answer = new byte[256];
            is.read(answer);

            String str = new String(answer);
            int pos;
            // The grant text may appear anywhere in the reply; pos marks it so the optional fields
            // are searched only after it.
            if ((pos = str.indexOf("access granted")) == -1) {
                System.out.println("Error: couldn't log on!");
                System.out.println("Answer was: " + str);
                return false;
            } else {
                System.out.println("Connected. answer received:" + str);

            }

            int posTime, posTimeEnd;
            // Optional fields follow as semicolon-separated values: "access granted;A;B;" sets the
            // time to "A" and the last values to "B". The values are read only if the time field
            // has its closing semicolon.
            if ((posTime = str.indexOf(";", pos)) != -1) {
                // received time on logon
                if ((posTimeEnd = str.indexOf(";", posTime + 1)) != -1) {
                    String time = str.substring(posTime + 1, posTimeEnd);


                    Aquarius.GetInstance().set_actual_time(time);
                }

                int posLastValuesEnd;
                if (posTimeEnd != -1 && (posLastValuesEnd = str.indexOf(";", posTimeEnd + 1)) != -1) {
                    // received last values on logon
                    String last_values = str.substring(posTimeEnd + 1, posLastValuesEnd);
                    Aquarius.GetInstance().set_actual_values(last_values);
                }
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Closes the socket streams and the socket; an exception skips whatever follows it in the try,
     * and the result is always true.
     */
    private boolean close() {
        // close connection
        try {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
            if (sc != null)
                sc.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    public void run() {
        /* start new workerthread
		 */
        System.out.println("ServerConnection: Workerthread started!");

        byte[] outdata = new byte[1024];
        byte[] indata = new byte[1024];

        // Starts true so no time telegram is sent before the first successful login.
        boolean plcAcceptedTime = true;
        long lastTimeTimeSent = 0;

        int reconnect_counter = 0;

        try {
            // On failure the serial streams stay null, and later writes to them fail inside their
            // own try blocks.
            commConn = (CommConnection) Connector.open(COMopenString);
            System.out.println("CommConnection(" + COMopenString + ") opened");
            System.out.println("Real baud rate: " + commConn.getBaudRate());
            comInStream = commConn.openInputStream();
            comOutStream = commConn.openOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }


        do {
            switch (connectionState) {
                case 1: //try to connect to server
                    {
                        if (do_connect()) {
                            connectionState = 2;
                            plcAcceptedTime = false;
                            // Polls every 1 ms while relaying.
                            sleep_time = 1;
                            try {
                                // Discards serial bytes queued before login so stale data is not
                                // forwarded to the server.
                                comInStream.skip(comInStream.available());
                            } catch (Exception e) {
                            }
                            t_last_plc_message = System.currentTimeMillis();
                        } else {
                            close();
                            // State stays 1, so the next login attempt follows after one minute.
                            sleep_time = 60000; //1 min.
                        }
                    }
                    break;
                case 2: //loop and transmit messages
                    try {
                        Watchdog.kick();
                        if (is.available() > 0) {
                            // check for data from server
                            int len = is.available();
                            // Server to serial: forwards at most one buffer of 1024 bytes per
                            // pass.
                            len = is.read(indata, 0, Math.min(len, indata.length));
                            // forward to serial line
                            comOutStream.write(indata, 0, len);
                        }

                        // Serial to server: gathers one complete message into outdata before
                        // sending it.
                        if (comInStream.available() > 0) {
                            int offset = 0;
                            int len;
                            int timeout = 0;
                            t_last_plc_message = System.currentTimeMillis();

                            boolean dontSend = false;

                            while (true) {
                                len = comInStream.available();

                                if (len > 0) {
                                    // The length is capped at the space left; once the buffer is
                                    // full the read asks for zero bytes, and only the timeout ends
                                    // the message.
                                    len = comInStream.read(outdata, offset, Math.min(len, outdata.length - offset));
                                    System.out.print("len: " + len);
                                    System.out.print(" outdata: ");

                                    for (int i = 0; i < len; i++)
                                        System.out.println((char) outdata[i]);

                                    System.out.println(" ");
                                }

                                offset += len;

                                boolean bContinue = true;

                                // A text message not starting with 0x68 is complete when it is
                                // longer than 4 bytes and ends in CR (13); the CR is dropped
                                // before sending.
                                if (offset > 4 && outdata[0] != 0x68 && outdata[offset - 1] == 13) {
                                    bContinue = false;
                                    offset--; //remove cr
                                } else if (offset > 4 && outdata[0] == 0x68 && outdata[3] == 0x68 && outdata[offset - 1] == 0x16) {
                                    bContinue = false;
                                } else {
                                    String s = new String(outdata, 0, offset);
                                    // The reply to the time telegram stops further time sending
                                    // and is swallowed rather than sent to the server.
                                    if (s.indexOf("TimeAccepted") > -1) {
                                        bContinue = false;
                                        plcAcceptedTime = true;
                                        dontSend = true; //don't forward this to server
                                    } else {
                                        try {
                                            Thread.sleep(1);
                                        } catch (Exception e) {
                                        }
                                        // After about 500 polls of 1 ms without a terminator, the
                                        // partial data is sent as it is; for example, three bytes
                                        // with no CR go out after roughly half a second.
                                        if (timeout++ >= 500) {
                                            bContinue = false;
                                        }
                                    }
                                }

                                if (!bContinue) {
                                    try {
                                        if (!dontSend) {
                                            os.write(outdata, 0, offset);
                                        }
                                        // Flushes even when nothing was written for a swallowed
                                        // TimeAccepted.
                                        os.flush();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        connectionState = 3;
                                    }

                                    break;
                                }
                            } //loop for one msg
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        connectionState = 3;
                    }

                    break;

                case 3:        //clean up before losing connection
                    // Reached from a failed write, an error during relaying, disconnect() or
                    // shutdown().
                    close();
                    t_last_plc_message = 0;
                    // shutdown() sets sleep_time to 0 and disconnect() sets bDisconnect; either
                    // stops further retries.
                    if (sleep_time == 0 || bDisconnect) {
                        // received quit or disconnect command
                        connectionState = 4;
                    } else {
                        reconnect_counter++;

                        connectionState = 1;        //retry
                        // A dropped link waits 5 minutes before the next login, longer than the 1
                        // minute after a failed login.
                        sleep_time = 300000;        //5 min
                    }

                    break;

                case 4:
                    // After disconnect() the thread stays here, keeping the last sleep_time, until
                    // connect() or shutdown().
                    if (sleep_time == 0) {
                        bBreak = true;
                    }

                    break;
            }

            if (!plcAcceptedTime) {
                // try to set time in PLC
                String time = "";
                // Resends the current time every 30 s until the serial side answers TimeAccepted;
                // the telegram reads "1\rTime: <time>\r\n".
                if (System.currentTimeMillis() - lastTimeTimeSent > 30000l) {
                    time = "1\rTime: " + Aquarius.GetInstance().get_actual_time() + "\r\n";
                    try {
                        comOutStream.write(time.getBytes());
                        lastTimeTimeSent = System.currentTimeMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // send modem info (signal and connection state)
            updatePLCInfo();

            try {
                // With sleep_time 0 after shutdown this returns at once; an interrupt ends the
                // loop.
                Thread.sleep(sleep_time);
            }
            catch (Exception e) {
                System.out.println("ServerConnection: ");
                e.printStackTrace();
                bBreak = true;
            }

        } while (!bBreak);    //end of workerthread

        // Each serial resource is closed in its own try so one failure does not leave the others
        // open.
        try {
            if (comInStream != null)
                comInStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (comOutStream != null)
                comOutStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (commConn != null)
                commConn.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println("ServerConnection: Workerthread stopped!");
    }


    /**
     * Allowed only while idle (0) or stopped (4); it only sets state 1, and run() performs the
     * login on its next pass, so the thread must already be running.
     */
    public boolean connect() {
        if ((connectionState != 0) && (connectionState != 4)) {
            System.out.println("ServerConnection.connect: Invalid call because already connected!");

            return false;
        }

        bDisconnect = false;
        connectionState = 1;

        return true;
    }


    /**
     * Valid only while relaying (2); bDisconnect makes state 3 go to 4 instead of retrying.
     */
    public boolean disconnect() {
        if (connectionState == 2) {
            bDisconnect = true;
            connectionState = 3; //close connection
        } else {
            System.out.println("ServerConnection.disconnect: Invalid call because already disconnected!");

            return false;
        }

        return true;
    }


    /**
     * Routes through state 3 so the socket is closed; state 3 then sees sleep_time 0 and goes to
     * 4, and state 4 ends the loop.
     */
    public void shutdown() {
        sleep_time = 0;
        connectionState = 3;
    }


    public int get_connectionState()
    {
    	return connectionState;
    }


    /**
     * Sends "1\rModemdata: <state>, <signal quality>\r\n", for example "1\rModemdata: 2, Q\r\n".
     * It is sent when the text differs from the last one sent or 30 s have passed, and it runs on
     * every pass in every state, including 0.
     */
    private void updatePLCInfo() {
        // send state of modem, if it differs to lastinfo, or every 30s

        String str = "1\rModemdata: " + connectionState + ", " + Aquarius.GetInstance().GetSignalQuality() + "\r\n";

        if (!lastTelegramSent.equals(str) || (System.currentTimeMillis() - tLastSend > 30000l)) {
            try {
                comOutStream.write(str.getBytes());
                // Updated only after a successful write, so a failed send is retried on the next
                // pass.
                lastTelegramSent = str;
                tLastSend = System.currentTimeMillis();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
