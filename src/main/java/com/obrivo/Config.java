/*
 * Keeps process-wide static settings: a one-way flag marking that the game is initialised, the
 * remote notification token held by its setter, and fixed strings that other classes read for
 * billing, notifications and the native manager name.
 */
package com.obrivo;

public class Config
{
    /**
     * Starts false, and SetGameInited is the only code that writes it, always to true, so it
     * cannot go back to false.
     */
    private static boolean     _gameInited = false;
    public static String         _remoteNotificationToken = "";
    public static void SetRemoteNotificationToken(String token_){_remoteNotificationToken = token_;};
    public static String GetRemoteNotificationToken() {return _remoteNotificationToken;}

    public  static void SetGameInited()
    {
        _gameInited = true;
    }

    public  static boolean    IsGameInited() {return _gameInited;};

    public static String GetAppSecret() {return "YOUR_LICENSE_KEY";}
    public static String GetInappPayload(){return "YOUR_DEVELOPER_PAYLOAD";}
    public static String GetRemoteNotificationSenderId(){return "YOUR_SENDER_ID";}
    public static String GetUnityNativeMng() {return "NativeManager";}

}
