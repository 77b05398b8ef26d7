/*
 * Stand-in for the Pushwoosh push service client, which no registry here serves. A push service is
 * not rebuilt: this only records that the app asked to register for push notifications.
 */
package com.pushwoosh;

public class Pushwoosh
{
    private static final Pushwoosh INSTANCE = new Pushwoosh();

    private boolean registered = false;

    public static Pushwoosh getInstance()
    {
        return INSTANCE;
    }

    public void registerForPushNotifications()
    {
        registered = true;
    }

    public boolean isRegisteredForPushNotifications()
    {
        return registered;
    }
}
