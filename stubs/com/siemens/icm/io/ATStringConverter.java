// Stand-in for the module's converter of Java strings to the GSM 03.38 default alphabet.
package com.siemens.icm.io;

public class ATStringConverter
{
  // the default alphabet, each character at its code
  private static final String GSM =
    "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
    + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
    + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
    + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
    + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

  public static String Java2GSM(String text)
  {
    StringBuffer gsm = new StringBuffer();
    for(int i = 0; i < text.length(); i++)
    {
      int code = GSM.indexOf(text.charAt(i));
      gsm.append((char)(code == -1 ? GSM.indexOf('?') : code));
    }
    return gsm.toString();
  }
}
