/*
 * Holds static flags for invincibility and keeping ammo, and builds Chinese option labels with
 * their value choices.
 */
package unnamed;

import java.util.Vector;

public final class MenuStrings implements RandomSource {
	public static boolean invincible = false;
	public static boolean keepAmmo = false;

	static {
		String[] optionNames = new String[]{"玩家无敌:", "武器:", "子弹:", "显示序列:"};
		String[][] optionValues = new String[][]{{"关", "开"}, {"维持原样", "全部获得", "清空"}, {"消耗", "不消耗"}, {"否", "是"}};
		new Vector();
	}
}
