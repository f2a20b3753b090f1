// 替身（stand-in）：计费服务。MicroEmulator 为 "sms://" 连接查找的就是这个类名。
// 它拒绝每一次发送（抛 IOException = 未发出、未付费）；只有测试自己的调用把 accept 置为 true 时才收下。
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
	/** 只由测试置为 true：计费服务收下短信（已付费） */
	public static boolean accept = false;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		if (!accept)
		{
			throw new IOException("计费服务拒绝：未发送，未付费");
		}
		return new MessageConnection()
		{
			public Message newMessage(String type)
			{
				return new TextMessage()
				{
					public void setPayloadText(String text)
					{
					}
				};
			}

			// Drops the message, where a WMA send transmits it.
			public void send(Message msg)
			{
			}

			public void close()
			{
			}
		};
	}
}
