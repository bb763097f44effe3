// Stand-in for the module's connection to a file in its flash (file:///A:/...).
package com.siemens.icm.io.file;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection
{
}
