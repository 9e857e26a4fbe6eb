/*
 * Turns a cursor of MediaStore image rows into a list grouped by month, with a date separator row
 * for each month followed by rows of mColumnCount thumbnails. compose walks the cursor on every
 * notifyDataSetChanged and records where each separator falls in the list and which cursor index
 * starts each month. getRowInfo maps a list position back to a cursor index, and getView uses it
 * to bind either a date label or a row of image cells. A cell click either toggles the image in a
 * selection set, capped by setMaxImage, or passes the image to a click listener, and a long click
 * starts a drag. changeCursor swaps cursors, closes the old one and moves both observers to the
 * new one.
 */
package com.dalladex.activity;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telretra.cache.repository.LocalBitmapRepository;
import com.telretra.view.CacheImageView;
import com.dalladex.ImageInfo;
import com.dalladex.R;
import com.dalladex.service.ConvertParameters;
import com.dalladex.view.ClipListView;
import com.dalladex.view.ImageRow;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The adapter is the click and long-click listener for every image cell; a cell's tag holds its
 * cursor position, and a null tag marks an empty cell.
 */
public class DateImageAdaptor extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener
{
    private Cursor mCursor;
    private DataSetObserver mDataSetObserver = new MyDataSetObserver();
    private ChangeObserver mChangeObserver = new ChangeObserver();
    private Context mContext;
    private int mCount;
    private int mColumnId;
    private int mColumnData;
    private int mColumnDateAdded;
    private boolean mColumnsFound;
    private boolean mDataValid;

    private int mColumnCount = 3;

    /**
     * mDateSeparator holds the list position of each month's separator row, and mHeaders holds the
     * cursor index of that month's first image, paired by index; only the first
     * mDateSeparatorLimit and mHeadersLimit entries are meaningful.
     */
    private int[] mDateSeparator;
    private int mDateSeparatorLimit;
    private int[] mHeaders;
    private int mHeadersLimit;

    private boolean mSelectable;
    private int mMaxImage;
    private OnTooManyImageListener mOnTooManyImageListener;
    private OnItemSelectionChangeListener mOnItemSelectionChangeListener;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Selected images are found by comparing ids in a linear scan, so an ImageInfo built elsewhere
     * matches as long as its id is the same.
     */
    private Set<ImageInfo> mSelectedImages = new HashSet<ImageInfo>();

    public DateImageAdaptor(Context context)
    {
        mContext = context;
    }

    /**
     * 设置最大图片数目,0为不限制
     * 
     * @param max
     *            最大图像数目
     * @param l
     *            超过最大数目后的回调函数
     * 
     */
    public void setMaxImage(int max, OnTooManyImageListener l)
    {
        mMaxImage = max;
        mOnTooManyImageListener = l;
    }

    public void setOnItemSelectionChangeListener(
            OnItemSelectionChangeListener l)
    {
        mOnItemSelectionChangeListener = l;
    }

    public void setOnItemClickListener(OnItemClickListener l)
    {
        mOnItemClickListener = l;
    }

    public ImageInfo[] getSelectedImages()
    {
        return mSelectedImages.toArray(new ImageInfo[mSelectedImages.size()]);
    }

    @Override
    public void onClick(View v)
    {
        Object tag = v.getTag();
        // Cells past the end of a short row have a null tag, so clicks on them do nothing.
        if (tag != null)
        {
            int pos = (Integer) tag;
            if (mCursor.moveToPosition(pos))
            {
                long id = mCursor.getLong(mColumnId);
                if (mSelectable)
                {
                    // In selectable mode a click toggles the image: if this id is already selected
                    // it is removed, otherwise an ImageInfo is built from the row and the view is
                    // marked selected only if addImage accepts it.
                    ImageInfo image = removeImage(id);
                    if (image != null)
                    {
                        v.setSelected(false);
                        if (mOnItemSelectionChangeListener != null)
                            mOnItemSelectionChangeListener
                                    .onImageDeselected(image);
                    } else
                    {
                        image = new ImageInfo();
                        image.id = id;
                        image.location = mCursor.getString(mColumnData);
                        image.addTime = mCursor.getLong(mColumnDateAdded) * 1000L;
                        if (addImage(image))
                        {
                            v.setSelected(true);
                            if (mOnItemSelectionChangeListener != null)
                                mOnItemSelectionChangeListener.onImageSelected(image);
                        }
                    }
                } else
                {
                    // Outside selectable mode nothing is stored; the row's image is only handed to
                    // the click listener.
                    ImageInfo image = new ImageInfo();
                    image.id = id;
                    image.location = mCursor.getString(mColumnData);
                    image.addTime = mCursor.getLong(mColumnDateAdded) * 1000L;
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClicked(image);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        Object tag = v.getTag();
        boolean result = false;
        if (tag != null)
        {
            int pos = (Integer) tag;
            if (mCursor.moveToPosition(pos))
            {
                ImageInfo image = new ImageInfo();
                image.id = mCursor.getLong(mColumnId);
                image.location = mCursor.getString(mColumnData);
                image.addTime = mCursor.getLong(mColumnDateAdded) * 1000L;
                ClipListView.startDragClip(new ConvertParameters.ImageClip(image), v);
                // The long click is consumed whenever the tagged row could be reached, so no
                // ordinary click follows it.
                result = true;
            }
        }
        return result;
    }

    public void selectImage(ImageInfo image)
    {
        // Selecting from outside does not call the selection listener; notifyDataSetChanged
        // recomputes the layout and rebinds rows so cells redraw their selected state, even when
        // addImage refuses because the cap is reached.
        if (!isImageSelected(image.id))
        {
            addImage(image);
            notifyDataSetChanged();
        }
    }

    public void deselectImage(ImageInfo image)
    {
        if (isImageSelected(image.id))
        {
            removeImage(image.id);
            notifyDataSetChanged();
        }
    }

    private boolean isImageSelected(long id)
    {
        return getSelectedImage(id) != null;
    }

    private boolean addImage(ImageInfo image)
    {
        // mMaxImage is 0 until setMaxImage sets one, and 0 means no limit.
        if (mMaxImage > 0 && mSelectedImages.size() >= mMaxImage)
        {
            if (mOnTooManyImageListener != null)
                mOnTooManyImageListener.onTooManyImage(mMaxImage);
            return false;
        }
        mSelectedImages.add(image);
        return true;
    }

    private ImageInfo getSelectedImage(long id)
    {
        for (ImageInfo item : mSelectedImages)
        {
            if (item.id == id)
                return item;
        }
        return null;
    }

    private ImageInfo removeImage(long id)
    {
        ImageInfo result = getSelectedImage(id);
        if (result != null)
            mSelectedImages.remove(result);
        return result;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Separator rows decode to a negative value, so only image rows are enabled.
        return getRowInfo(position) >= 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is an image row and type 1 a separator, which keeps recycled convertViews of the
        // matching layout.
        return getRowInfo(position) >= 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getCount()
    {
        // While the cursor is invalid the list shows nothing, even though mCount may still hold
        // the last layout.
        return mDataValid ? mCount : 0;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int rowInfo = getRowInfo(position);
        if (rowInfo < 0)
        {
            if (convertView == null)
                convertView = newDateSeparator(parent);
            // A separator's value -(k+1) decodes to k, the month's first image, whose date becomes
            // the label.
            mCursor.moveToPosition(-rowInfo - 1);
            bindDateSeparator(convertView, mCursor.getLong(mColumnDateAdded)
                    * 1000L);
        } else
        {
            if (convertView == null)
                convertView = newImageRow(parent);
            // The row's cell count comes from where the next row starts. With 6 images in two
            // months (4 and 2) and 3 columns, position 2 starts at image 3 and the separator at 3
            // decodes to image 4, giving 1 cell; the last position 4 starts at image 4 and gives 6
            // - 4 = 2.
            if (position == mCount - 1)
                bindImageRow(convertView, rowInfo, mCursor.getCount() - rowInfo);
            else
            {
                int nextRowInfo = getRowInfo(position + 1);
                if (nextRowInfo < 0)
                    bindImageRow(convertView, rowInfo, -nextRowInfo - 1
                            - rowInfo);
                else
                    bindImageRow(convertView, rowInfo, mColumnCount);
            }
        }

        return convertView;
    }

    private View newDateSeparator(ViewGroup parent)
    {
        return ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.date_seperator, parent, false);
    }

    private void bindDateSeparator(View v, long timeInMills)
    {
        TextView tv = (TextView) v;
        tv.setText(DateFormat.format("yyyy年MM月", timeInMills));
    }

    private View newImageRow(ViewGroup parent)
    {
        ImageRow ir = (ImageRow) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.image_row, parent, false);
        // Only the first mColumnCount children get listeners, so the row layout needs at least
        // that many cells.
        for (int i = 0; i < mColumnCount; i++)
        {
            ir.getChildAt(i).setOnClickListener(this);
            ir.getChildAt(i).setOnLongClickListener(this);
        }
        return ir;
    }

    private void bindImageRow(View v, int posStart, int count)
    {
        ImageRow ir = (ImageRow) v;
        mCursor.moveToPosition(posStart);
        // The cursor keeps advancing past hidden cells, but only cells below count read from it.
        for (int i = 0; i < mColumnCount; i++, mCursor.moveToNext())
        {
            View item = ir.getChildAt(i);
            CacheImageView iv = (CacheImageView) item.findViewById(R.id.image);
            if (i >= count)
            {
                item.setVisibility(View.INVISIBLE);
                item.setTag(null);
                iv.setEmpty();
            } else
            {
                item.setVisibility(View.VISIBLE);
                item.setTag(posStart + i);
                item.setSelected(isImageSelected(mCursor.getLong(mColumnId)));
                iv.setImageKey(new LocalBitmapRepository.LocalBitmapKey(mCursor
                        .getString(mColumnData), 0, 0, true), true);
            }
        }
    }

    /**
     * Scans separators until one equals the position (a separator row) or exceeds it; otherwise
     * the row belongs to the previous separator's month. In the example above, position 2 stops at
     * the separator at 3, so offset 2 from separator 0 gives 0 + 1 * 3 = 3, and position 3 equals
     * the second separator and returns -(4 + 1).
     */
    private int getRowInfo(int position)
    {
        int i;
        boolean found = false;
        for (i = 0; i < mDateSeparatorLimit; i++)
        {
            if (position == mDateSeparator[i])
            {
                found = true;
                break;
            }
            if (position < mDateSeparator[i])
                break;
        }
        if (found)
            return -(mHeaders[i] + 1);
        else
        {
            int offset = position - mDateSeparator[i - 1];
            return mHeaders[i - 1] + (offset - 1) * mColumnCount;
        }
    }

    /**
     * Rebuilds the tables with a fresh capacity of 30 each time, then walks every cursor row,
     * counting list positions in pos. With 4 images in one month and 2 in the next and 3 columns,
     * the rows are separator 0, images at 1 and 2, separator 3, images at 4, so mCount is 5.
     */
    private void compose()
    {
        mDateSeparatorLimit = 0;
        mHeadersLimit = 0;
        mHeaders = new int[30];
        mDateSeparator = new int[30];
        if (mCursor == null || mCursor.getCount() <= 0)
        {
            mCount = 0;
            return;
        }
        findColumns(mCursor);
        int total = mCursor.getCount();
        // Calendar uses the default time zone, so month boundaries follow local time.
        Calendar calendar = Calendar.getInstance();
        int align = 0;
        int year = -1;
        int month = -1;
        int pos = -1;
        for (int i = 0; i < total; i++)
        {
            mCursor.moveToPosition(i);
            long date = mCursor.getLong(mColumnDateAdded);
            // DATE_ADDED is stored in seconds and Calendar takes milliseconds; the same conversion
            // is done with 1000L wherever addTime is built.
            calendar.setTimeInMillis(date * 1000);
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            // A separator is added whenever the month differs from the previous row, so the cursor
            // must be ordered by date for each month to appear once.
            if (m != month || y != year)
            {
                pos++;
                addDateSeparator(pos);
                addHeader(i);
                year = y;
                month = m;
                align = 0;
            }
            // align counts images since the month's separator, and every mColumnCount-th image
            // opens a new row: images 0 and 3 of a month each add a row.
            if (align++ % mColumnCount == 0)
                pos++;
        }
        mCount = pos + 1;
    }

    private void addHeader(int i)
    {
        // When full, the table grows by 20 slots, copying the existing entries.
        if (mHeadersLimit >= mHeaders.length)
            mHeaders = increaseArrayBy(mHeaders, 20);
        mHeaders[mHeadersLimit++] = i;
    }

    private void addDateSeparator(int pos)
    {
        if (mDateSeparatorLimit >= mDateSeparator.length)
            mDateSeparator = increaseArrayBy(mDateSeparator, 20);
        mDateSeparator[mDateSeparatorLimit++] = pos;
    }

    private int[] increaseArrayBy(int[] src, int num)
    {
        int[] res = new int[src.length + num];
        for (int i = 0; i < src.length; i++)
            res[i] = src[i];
        return res;
    }

    private void findColumns(Cursor cur)
    {
        // Column indices are looked up only for the first non-empty cursor and reused afterwards,
        // so later cursors must have the same column layout.
        if (!mColumnsFound)
        {
            mColumnId = cur.getColumnIndex(Images.Media._ID);
            mColumnData = cur.getColumnIndex(Images.Media.DATA);
            mColumnDateAdded = cur.getColumnIndex(Images.Media.DATE_ADDED);
            mColumnsFound = true;
        }
    }

    /**
     * Called when the {@link ContentObserver} on the cursor receives a change
     * notification.
     * 
     * @see ContentObserver#onChange(boolean)
     * 
     */
    private class ChangeObserver extends ContentObserver
    {
        public ChangeObserver()
        {
            // The Handler binds to the constructing thread's Looper, so onChange runs there and
            // the adapter must be built on a thread that has one.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if (mCursor != null && !mCursor.isClosed())
            {
                // A failed requery leaves mDataValid false and getCount at 0; a successful one
                // reaches MyDataSetObserver, which recomposes.
                mDataValid = mCursor.requery();
            }
        }
    }

    /**
     * Called when the data set of the cursor has changed.
     */
    private class MyDataSetObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        // compose runs before observers are told, so getCount and getRowInfo already reflect the
        // cursor when the list queries them.
        compose();
        super.notifyDataSetChanged();
    }

    public void changeCursor(Cursor newCursor)
    {
        // Passing the current cursor again changes nothing and, above all, does not close it.
        if (newCursor == mCursor)
        {
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        // The new cursor is laid out before the old one is closed, so the list never binds against
        // a closed cursor.
        if (newCursor != null && !newCursor.isClosed())
        {
            mDataValid = true;
            notifyDataSetChanged();
        } else
        {
            mDataValid = false;
            notifyDataSetInvalidated();
        }

        if (oldCursor != null)
        {
            oldCursor.unregisterContentObserver(mChangeObserver);
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
            // The adapter owns the cursors it is given; the old one is closed here and callers
            // must not use it again.
            oldCursor.close();
        }

        if (newCursor != null)
        {
            newCursor.registerContentObserver(mChangeObserver);
            newCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Receives the cap whenever a selection is refused because the cap has been reached.
     */
    public interface OnTooManyImageListener
    {
        public void onTooManyImage(int maxImage);
    }

    /**
     * Reported only for clicks in selectable mode, not for selectImage or deselectImage.
     */
    public interface OnItemSelectionChangeListener
    {
        public void onImageSelected(ImageInfo image);

        public void onImageDeselected(ImageInfo image);
    }

    /**
     * Receives an image built from the row when a cell is clicked outside selectable mode.
     */
    public interface OnItemClickListener
    {
        public void onItemClicked(ImageInfo image);
    }
}
