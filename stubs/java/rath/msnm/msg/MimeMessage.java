// Replacement for the MSN client library (rath.msnm); members only until its own issue.
package rath.msnm.msg;

public class MimeMessage {
	public MimeMessage(String text) {
	}

	public void setKind(int kind) {
	}

	public void setEffectCode(String code) {
	}
}
