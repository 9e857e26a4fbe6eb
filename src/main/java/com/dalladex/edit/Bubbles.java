/*
 * Lists the speech bubble styles and ties each one to a drawable, to the id of its thumbnail view,
 * and to the rectangle inside the bubble where text goes. getThumbResourceId and fromResourceId
 * map between styles and thumbnail ids in both directions.
 */
package com.dalladex.edit;

import android.graphics.Rect;

import com.dalladex.R;

public enum Bubbles 
{
	NONE(0),
	BUBBLE_1(R.drawable.bubble_1_b),
	BUBBLE_2(R.drawable.bubble_2_b),
	BUBBLE_3(R.drawable.bubble_3_b),
	BUBBLE_4(R.drawable.bubble_4_b),
	BUBBLE_5(R.drawable.bubble_5_b),
	BUBBLE_6(R.drawable.bubble_6_b);
	
	private int mResourceId;
	
	Bubbles(int resourceId)
	{
		mResourceId = resourceId;
	}

	public int getResourceId()
	{
		return mResourceId;
	}
	
	public int getThumbResourceId()
	{
		int id = 0;
		switch(this)
		{
		case NONE: id = R.id.bubble_none; break;
		case BUBBLE_1: id=R.id.bubble1;break;
		case BUBBLE_2: id = R.id.bubble2;break;
		case BUBBLE_3: id = R.id.bubble3;break;
		case BUBBLE_4: id = R.id.bubble4;break;
		case BUBBLE_5: id = R.id.bubble5;break;
		case BUBBLE_6: id = R.id.bubble6;break;
		}
		return id;
	}
	
	/**
	 * Takes a thumbnail view id, not a drawable id. Any id that is not one of the seven thumbnails
	 * yields NONE.
	 */
	public static Bubbles fromResourceId(int resourceId)
	{
		switch(resourceId)
		{
		case R.id.bubble1: return BUBBLE_1;
		case R.id.bubble2: return BUBBLE_2;
		case R.id.bubble3: return BUBBLE_3;
		case R.id.bubble4: return BUBBLE_4;
		case R.id.bubble5: return BUBBLE_5;
		case R.id.bubble6: return BUBBLE_6;
		case R.id.bubble_none: return NONE;
		}
		return NONE;
	}
	
	/**
	 * Fills the caller's Rect instead of allocating one. For example, BUBBLE_1 gives a 160 by 90
	 * area whose top-left corner is at (45, 75).
	 */
	public void getTextArea(Rect r)
	{
		switch(this)
		{
		case NONE: r.set(0, 0, 240, 180); break;
		case BUBBLE_1: r.set(45, 75, 205, 165); break;
		case BUBBLE_2: r.set(45, 80, 222, 196);break;
		case BUBBLE_3: r.set(60, 115, 210, 175);break;
		case BUBBLE_4: r.set(35, 45, 205, 155);break;
		case BUBBLE_5: r.set(50, 25, 215, 145);break;
		case BUBBLE_6: r.set(45, 90, 210, 205);break;
		}
	}
}
