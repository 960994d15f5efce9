// Stands in for rath.msnm.msg.MimeMessage (MSN client library).
package rath.msnm.msg;

public class MimeMessage
{
	String message;
	int kind;
	String effectCode = "";

	public MimeMessage(String message)
	{
		this.message = message;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	public void setEffectCode(String effectCode)
	{
		this.effectCode = effectCode;
	}

	public String getMessage()
	{
		return message;
	}
}
