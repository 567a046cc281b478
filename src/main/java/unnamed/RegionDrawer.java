/*
 * Offers two static helpers: readShort reads two bytes as a little-endian value, and drawRegion
 * converts bit-flag transforms into values 0 to 7, clips the region to the image and calls
 * Draw.drawRegion.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形操作
 */
public final class RegionDrawer implements UiConstants {
	/**
	 * Every combination of the bits 0x1000, 0x2000 and 0x4000 that drawRegion decodes.
	 */
	public static final short[] flagBits = new short[]{
		0x0,
		0x4000,
		0x2000,
		0x6000,
		0x5000,
		0x7000,
		0x1000,
		0x3000
	};
	
	/**
	 * 从输入流读取两个字节
	 */
	public static short readShort(InputStream is) {
		short result = 0;
		short[] n = new short[2];
		
		try {
			n[0] = (short) is.read();
			n[1] = (short) is.read();
			// Little-endian: reading 0x34 and then 0x12 gives 0x1234. If reading throws, 0 is
			// returned.
			result = (short) (((n[1] << 8) + n[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 绘制图片的一个区域，按标记位转换翻转方式
	 */
	public static void drawRegion(Graphics g, int x, int y, 
			Image img, int px, int py, int w, int h, int trans) {
		
		int flags;
		
		// 合法检测
		if (img == null) {
			return;
		}
		
		// border check
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();

		if (px >= imgWidth || py >= imgHeight) {
			return;
		}
		
		// 把二进制标记转化成Sprite的变换值
		flags = 0;

		// With 0x1000 set: 0x1000 gives 6, 0x3000 gives 7, 0x5000 gives 6^2 = 4, and 0x7000 gives
		// 7^2 = 5. Without it: 0x2000 gives 2, 0x4000 gives 1, and 0x6000 gives 3.
		if ((trans & 0x1000) != 0) {
			flags = 6;
			if ((trans & 0x2000) != 0) {
				flags = 7;
			}
			if ((trans & 0x4000) != 0) {
				flags ^= 0x2;
			}
		}
		else {
			if ((trans & 0x2000) != 0) {
				flags = 2;
			}
			if ((trans & 0x4000) != 0) {
				flags |= 0x1;
			}
		}
		
		// Clips the region to the image: px 30 with w 20 on an image 40 wide gives w 10.
		if (px + w > imgWidth) {
			w = imgWidth - px;
		}

		if (py + h > imgHeight) {
			h = imgHeight - py;
		}
		
		Draw.drawRegion(g, img, px, py, w, h, flags, x, y, 0);
	}
}
