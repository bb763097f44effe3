/*
 * Reads a config file in which each CRLF-separated line has the form <add key="K" value="V"/>. It
 * cuts out K and V by fixed character offsets, not by XML parsing, and stores them in a hashtable
 * that getConfig looks up. Entries from repeated parse calls accumulate in the same table.
 */
package Modem;

import java.io.InputStream;
import java.util.Hashtable;

public class XmlParser
{
  private Hashtable Config = new Hashtable();

  public boolean parse(InputStream is)
  {
    int size_of_file = 0;
    int posStart = 0;
    int posEnd = 0;

    String key = "";
    String val = "";

    try
    {
      // The whole file is taken as the bytes available() reports, read in a single read call.
      size_of_file = is.available();
      byte cfg[] = new byte[size_of_file];

      is.read(cfg);

      String str_cfg = new String (cfg);

      System.out.println("Read " + size_of_file + " bytes of config file");

      while( posStart < size_of_file )
      {
      
        posEnd = str_cfg.indexOf("\r\n", posStart);
        if(posEnd==-1)
          posEnd = size_of_file;

        String line = str_cfg.substring(posStart, posEnd);

        try
        {
          // Example: for <add key="Host" value="x"/>, +5 skips key=" and -1 drops the quote before
          // " val", giving Host. Then +7 skips value=" and length-3 drops "/>, giving x.
          key = line.substring(line.indexOf("key=") + 5, line.indexOf(" val") - 1);

          val = line.substring(line.indexOf("val") + 7, line.length()-3);
        }
        catch(Exception e)
        {
        }

        // A line that fails to cut, such as an empty one, keeps the previous key and value. The
        // pair is stored again, and if the first line fails, key and value are both "".
        Config.put(key, val); // Hashtabelle wird mit den (geparsten) Daten der XML-Datei aufgefüllt

        // +2 steps over the CRLF; a last line without CRLF sets posEnd to the file size and ends
        // the loop.
        posStart = posEnd + 2;
      }
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public String getConfig(String key)
  {
    // Throws NullPointerException for an absent key; load_configuration depends on catching it.
    return Config.get(key).toString();
  }
}
