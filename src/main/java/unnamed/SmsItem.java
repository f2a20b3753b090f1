package unnamed;

/**
 * 待发的一条计费短信。
 */
public final class SmsItem
{
	/** 0 免费，1 占位，其余为单价（分） */
	public int type;
	public String text;
	public String address;
	/** 业务名称 */
	public String provider;
}
