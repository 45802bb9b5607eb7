// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibrator is
// replaced by one line on standard output.
package com.nokia.mid.ui;

public final class DeviceControl
{
    public static void startVibra(int freq, long duration)
    {
        System.out.println("vibra " + freq + " " + duration);
    }
}
