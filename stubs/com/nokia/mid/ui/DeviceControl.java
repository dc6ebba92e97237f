// Stand-in for the Nokia phone's backlight control (com.nokia.mid.ui, Nokia UI API), which MicroEmulator
// does not serve. On a phone the real class is used; here the backlight has nothing to do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
