/*
 * Static slot for the push device id, filled by `MyPushClientReceiver`.
 */
package project.push;

public class PushRegistrationHolder {
    public  static String registrationId="";
}
