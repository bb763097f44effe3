// Stand-in for the module's listener interface for unsolicited AT results and signal lines.
package com.siemens.icm.io;

public interface ATCommandListener
{
  void ATEvent(String Event);

  void RINGChanged(boolean SignalState);

  void DCDChanged(boolean SignalState);

  void DSRChanged(boolean SignalState);

  void CONNChanged(boolean SignalState);
}
