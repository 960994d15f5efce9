/*
 * Exposes SMS, fax, pager and broadcast sending as native methods implemented in the IFTNPC
 * library; the SMS, fax and pager channels each pair an init and a term call with their send call.
 */
package QuadeFen;

public class NPC
{
  static
  {
    // Runs once, on first use of the class; if the library cannot be loaded, initialization fails
    // and none of the natives can be called.
    System.loadLibrary("IFTNPC");
  }

  //sms
  public static int SMS_BAUDRATE_ERROR = -6;

  public native int InitSms(int com_port,String baudrate,int smsc_code);
  public native boolean TermSms();
  public native boolean SendSms(String number,String msg);
  public native boolean ChangePinSms(String oldPin,String newPin);

  //fax
  public native boolean InitFax(String port,String baudrate,String profile_name);
  public native boolean TermFax();
  public native boolean SendFax(String number,String file_path);

  //pager
  public native boolean InitPager(String port);
  public native boolean TermPager();
  public native boolean SendPager(String number);

  //Broadcast Interface
  public native boolean DoBroadcast(String numbers,String broadcast_files);
}
