// 替身（stand-in）：WMA（JSR-120，javax.wireless.messaging）没有任何仓库提供，这里只写 Draw.sendSms 用到的部分。
package javax.wireless.messaging;

/**
 * 文本短信。
 */
public interface TextMessage extends Message
{
	/**
	 * Real WMA TextMessage also has getPayloadText.
	 */
	void setPayloadText(String text);
}
