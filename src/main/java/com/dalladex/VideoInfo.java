/*
 * Serializable record of one video item with its duration; equals and hashCode use only id, so two
 * entries sharing an id are treated as the same item in sets and maps.
 */
package com.dalladex;

import java.io.Serializable;

public class VideoInfo implements Serializable {

	private static final long serialVersionUID = -1974190774991108176L;
	public long id;
	public long duration;
	public String title;
	public long addTime;
	public long size;
	public String location;
	
	@Override
	public boolean equals(Object o) {
		return o instanceof VideoInfo && id == ((VideoInfo)o).id;
	}
	
	@Override
	public int hashCode() {
		return (int)id;
	}
	
	@Override
	public String toString() {
		return "VideoInfo: id=" + id + ", duration=" + duration +
			", title=" + title + ", addTime=" + addTime + ", size=" +
			size + ", location=" + location;
	}
}
