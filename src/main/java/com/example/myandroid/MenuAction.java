/*
 * Maps integer codes 0 to 12 to menu actions through a SparseArray filled once at class load;
 * fromCode returns null for a code with no constant.
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum MenuAction {
		INULL(0),
		ISAVE(1),
		IEXIT(2),
		IMAPVIEW(3),
		ISATELLITE(4),
		ICENTERVIEW(5),
		IDONTCENTER(6),
		ISMALLSTEP(7),
		ILARGESTEP(8),
		ISHORTTIME(9),
		ILONGTIME(10),
		IAIRPLANE(11),
		IVERSION(12);
		

		private static final SparseArray byCode = new SparseArray(13);
		static {
			for (MenuAction o : EnumSet.allOf(MenuAction.class)) {
				byCode.put(o.code, o);
			}
		}
		private int code;

		private MenuAction(int code) {
			this.code = code;
		}
		
		public static MenuAction fromCode(int code) {
			return (MenuAction) byCode.get(code);
		}
}
