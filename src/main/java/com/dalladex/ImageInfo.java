/*
 * Serializable record of one image item whose equality and hash depend only on id, so equal
 * objects may differ in every other field.
 */
package com.dalladex;

import java.io.Serializable;

public class ImageInfo implements Serializable {

	private static final long serialVersionUID = -6792342735446514817L;
	public long id;
	public String title;
	public long addTime;
	public long size;
	public String location;
	
	@Override
	public boolean equals(Object o) {
		return o instanceof ImageInfo && id == ((ImageInfo)o).id;
	}
	
	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of id.
		return (int)id;
	}
	
	@Override
	public String toString() {
		return "ImageInfo: id=" + id + ", title=" + title + ", addTime=" +
			addTime + ", size=" + size + ", location=" + location;
	}
}
