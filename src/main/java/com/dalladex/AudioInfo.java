/*
 * Serializable record of one audio item; equals and hashCode compare only id, so entries with
 * equal ids match in sets and maps whatever their other fields hold.
 */
package com.dalladex;

import java.io.Serializable;

public class AudioInfo implements Serializable {

	private static final long serialVersionUID = 2385462259815066120L;
	public long id;
	public long albumId;
	public long duration;
	public String title;
	public long addTime;
	public long size;
	public String location;
	
	@Override
	public String toString() {
		return "AudioInfo: id=" + id + ", duration=" + duration +
			", title=" + title + ", addTime=" + addTime + ", size=" +
			size + ", location=" + location;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AudioInfo && id == ((AudioInfo)o).id;
	}
	
	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of id.
		return (int)id;
	}
}
