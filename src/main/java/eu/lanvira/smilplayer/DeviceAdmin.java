package eu.lanvira.smilplayer;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component (policy in res/xml/device_admin.xml). As device owner it lets
 * KioskActivity allowlist this package for full lock task.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
