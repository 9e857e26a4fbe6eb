/*
 * Lists the music choices, and for the six bundled tracks gives the raw resource holding each one
 * and the file name used for its copy on storage.
 */
package com.dalladex.edit;

import com.dalladex.R;

public enum PredefinedMusic {
	NONE, LOCAL, FU_WA, FENG_XING_ZI, GONG_TI_XI_MEN, JIA_LE_BI, HAI_XING, YUNA_SHAN;

	/**
	 * NONE and LOCAL have no bundled audio and return 0, which copyMusic treats as nothing to
	 * copy.
	 */
	public int getResourceId() {
		int id = 0;
		switch (this) {
		case FU_WA:
			id = R.raw.fuwa;
			break;
		case FENG_XING_ZI:
			id = R.raw.fengxin;
			break;
		case GONG_TI_XI_MEN:
			id = R.raw.gongti;
			break;
		case JIA_LE_BI:
			id = R.raw.jiale;
			break;
		case HAI_XING:
			id = R.raw.haixing;
			break;
		case YUNA_SHAN:
			id = R.raw.yuanshan;
			break;
		}
		return id;
	}
	
	/**
	 * Returns null for NONE and LOCAL.
	 */
	public String getCopyFileName(){
		String name = null;
		switch (this) {
		case FU_WA:
			name = "fuwa.aac";
			break;
		case FENG_XING_ZI:
			name = "fengxin.aac";
			break;
		case GONG_TI_XI_MEN:
			name = "gongti.aac";
			break;
		case JIA_LE_BI:
			name = "jiale.aac";
			break;
		case HAI_XING:
			name = "haixing.aac";
			break;
		case YUNA_SHAN:
			name = "yuanshan.aac";
			break;
		}
		return name;
	}
}
