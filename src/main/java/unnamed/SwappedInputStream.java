/*
 * Wraps a stream and inverts each byte read, so 0x0F comes back as 0xF0; end of stream and read
 * errors both yield -1.
 */
package unnamed;

import java.io.InputStream;

public final class SwappedInputStream extends InputStream {
	private InputStream source;
	public SwappedInputStream(InputStream in) {
		this.source = in;
	}
	public final int read() {
		try {
			int b;
			if ((b = this.source.read()) != -1) {
				// 取反：读到的字节按位翻转
				b = (b ^ 0xFFFFFFFF) & 0xFF;
			}
			return b;
		} catch (Exception e) {
			return -1;
		}
	}
}
