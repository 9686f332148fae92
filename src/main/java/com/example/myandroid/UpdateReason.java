/*
 * Reasons attached to an update or a log row, each with an integer code; the codes skip 11 to 14
 * and 17. A SparseArray from code to constant is built once at class load.
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum UpdateReason {
		NOREASON(0),
		BASE(1),
		SSI(2),
		DATA(3),
		GPS(4),
		WIFI(5),
		VLOW(6),
		BLOW(7),
		BHIGH(8),
		THIGH(9),
		NETWORK(10),
		SAVE(15),
		EXIT(16),
		CELLINFO(18),
		RESUME(19),
		PAUSE(20),
		DESTROY(21),
		TOUCH(22);
		
		private static final SparseArray byCode = new SparseArray(23);
		static {
			for (UpdateReason o : EnumSet.allOf(UpdateReason.class)) {
				byCode.put(o.code, o);
			}
		}
		private int code;

		private UpdateReason(int code) {
			this.code = code;
		}
		
		@Override
		public final String toString() {

			// toString returns a short display label for each code, which differs from the
			// constant name: BLOW prints as Blow and NOREASON as NoReason?.
			switch(this.code)
			{
			case 0:
				return "NoReason?";
			case 1:
				return "Base";
			case 2:
				return "SSI";
			case 3:
				return "Data";
			case 4:
				return "GPS";
			case 5:
				return "WiFi";
			case 6:
				return "Vlow";
			case 7:
				return "Blow";
			case 8:
				return "Bhigh";
			case 9:
				return "Thigh";
			case 10:
				return "Network";
			case 15:
				return "Save";
			case 16:
				return "Exit";
			case 18:
				return "CellInfo";
			case 19:
				return "Resume";
			case 20:
				return "Pause";
			case 21:
				return "Destroy";
			case 22:
				return "Touch";
			}
			return "Error";			
		}
}
