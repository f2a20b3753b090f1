// 替身（stand-in）：WMA（JSR-120，javax.wireless.messaging）没有任何仓库提供，这里只写 Draw.sendSms 用到的部分。
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * 短信连接（Connector.open("sms://号码") 得到）。
 */
public interface MessageConnection extends Connection
{
	/**
	 * Real WMA also defines binary and multipart types.
	 */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
