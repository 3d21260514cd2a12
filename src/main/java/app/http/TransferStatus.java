/*
 * Reports whether the device is online or on Wi-Fi, and which network kinds a transfer may use.
 */
package app.http;

public interface TransferStatus {
    boolean isOnWifi();

    boolean isRoamingAllowed();

    boolean isWifiAllowed();

    boolean isOnline();

    boolean isMobileAllowed();
}
