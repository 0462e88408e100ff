/*
 * Adapter that shows a sectioned grid as list rows. Each row is a horizontal CellLayout holding up
 * to kItemCountOneCell item views, and a section's last row may be shorter. calcuteCell turns the
 * subclass's section and item counts into running row totals. getIndexPath maps a list position
 * back to a section and the first item of that row, and getView fills the row through the abstract
 * getItemView. The totals are rebuilt only in the constructor and in notifyDataSetChanged, so data
 * changes must go through that call. Item views share this adapter as click listener and forward
 * to the optional callbacks, and a per-type pool lets subclasses recycle item views.
 */
package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;

/* 适用于宫格列表，支持小节 */

public abstract class SectionItemListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "section_adapter";
    /** 每行元素个数 */
    private final int kItemCountOneCell;
    /** 列表内边距左 */
    private final int kCellPaddingLeft;
    /** 列表内边距右 */
    private final int kCellPaddingRight;
    /** 列表间隔 */
    private final int kCellItemSpace;
    /** 列表内边距上 */
    private final int kCellPaddingTop;
    /** 列表内边距下 */
    private final int kCellPaddingBottom;

    private final int kItemWidth;

    /**
     * Total list rows over all sections, returned by getCount.
     */
    private int cellCount = 0;
    /** 每个小组结束时 列表行数 */
    private ArrayList<Integer> groupIndexs;
    /** 重用视图 */
    private SparseArray<LinkedList<View>> reusedViews;

    /**
     * Reused by every getView call. Its values are valid only right after getIndexPath fills it.
     */
    private IndexPath path;

    protected Context context;
    private OnItemClickedListener onItemClickListener;
    private OnItemLongClickedListener onItemLongClickedListener;

    public static class SectionItemListAdapterConfig{
        public int itemCountOneCell;
        public int cellPaddingLeft;
        public int cellPaddingRight;
        public int cellItemSpace;
        public int cellPaddingTop;
        public int cellPaddingBottom;
        public int cellWidth;
        public Context context;
    }

    public SectionItemListAdapter(SectionItemListAdapterConfig config) {
        this.kItemCountOneCell = config.itemCountOneCell;
        this.kCellPaddingLeft = config.cellPaddingLeft;
        this.kCellPaddingRight = config.cellPaddingRight;
        this.kCellItemSpace = config.cellItemSpace;
        this.kCellPaddingTop = config.cellPaddingTop;
        this.kCellPaddingBottom = config.cellPaddingBottom;
        // Subtracts both paddings and the gaps between items, then splits the rest evenly with
        // integer division. For example, width 720, paddings 10 and 10, space 20 and 3 per row
        // give (720-20-40)/3 = 220.
        this.kItemWidth = (config.cellWidth - kCellPaddingLeft - kCellPaddingRight - kCellItemSpace *  (kItemCountOneCell - 1)) / kItemCountOneCell;

        this.groupIndexs = new ArrayList<Integer>();
        this.reusedViews = new SparseArray<LinkedList<View>>();
        this.path = new IndexPath(-1, -1);
        this.context = config.context;

        // Runs the abstract count methods before the subclass constructor body and field
        // initialisers, so they must not rely on subclass fields set there.
        calcuteCell();
    }

    @Override
    public int getCount() {
        return this.cellCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        // Fills path with the section and the index of the first item shown in this row.
        getIndexPath(position, path);
        CellLayout contentView = (CellLayout)v;
        if(contentView == null) {
            contentView = new CellLayout(context);
        }
        int count = getSectionItemCount(path.sectionIndex);
        // Items left in the section from this row onward, capped at one full row. For example, 7
        // items at 3 per row with the row starting at item 6 gives 1.
        int cellItemCount = count - path.row;
        if(cellItemCount > kItemCountOneCell) cellItemCount = kItemCountOneCell;
        // Drops surplus children when a recycled row held more items than this row needs.
        while (contentView.getChildCount() > cellItemCount) {
            contentView.removeViewAt(contentView.getChildCount() - 1);
        }
        for(int index = 0; index != cellItemCount; ++index) {
            View itemView;
            // A child already sits in this slot, so it is offered to getItemView as oldview and
            // swapped out only if a different view comes back.
            if(contentView.getChildCount() - 1 >= index) {
                View oldChildView = contentView.getChildAt(index);
                itemView = getItemView(path.sectionIndex, path.row + index, index, oldChildView);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                if(lp == null) {
                    lp = new LinearLayout.LayoutParams(getItemWidth(), getItemHeight());
                    itemView.setLayoutParams(lp);
                }
                // Every slot except the final column gets the gap as its right margin.
                if(index != kItemCountOneCell-1) {
                    lp.rightMargin = kCellItemSpace;
                } else {
                    lp.rightMargin = 0;
                }
                if(oldChildView != itemView) {
                    contentView.removeView(oldChildView);
                    contentView.addView(itemView, index);
                }
            } else {
                itemView = getItemView(path.sectionIndex, path.row + index, index, null);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                if(lp == null) {
                    lp = new LinearLayout.LayoutParams(getItemWidth(), getItemHeight());
                }
                // A new child gets its params before addView.
                itemView.setLayoutParams(lp);
                if(index != kItemCountOneCell-1) {
                    lp.rightMargin = kCellItemSpace;
                } else {
                    lp.rightMargin = 0;
                }
                contentView.addView(itemView, index);
            }
            // Listeners are set again on every bind because getItemView may return fresh views.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        return contentView;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // The row totals must be rebuilt before the list asks for the new count.
        calcuteCell();
        super.notifyDataSetChanged();
    }

    /**
     * 计算行数
     */
    private void calcuteCell() {

        cellCount = 0;
        groupIndexs.clear();

        int sectionCount = getSectionCount();

        for(int index = 0; index != sectionCount; ++index) {
            int sectionItemCount = getSectionItemCount(index);
            // Ceiling division: 7 items at 3 per row give (7+2)/3 = 3 rows. An empty section gives
            // 0 rows but still adds an entry.
            int sectionCellCount = (sectionItemCount + kItemCountOneCell - 1) / kItemCountOneCell;
            cellCount += sectionCellCount;
            // Stores the running total, so entry i is the row count through section i. For
            // example, sections of 7 and 2 items at 3 per row give [3, 4].
            groupIndexs.add(cellCount);
        }
    }

    /**
     * 获取item位置
     * @param position 列表行位置
     * @param out 输出的小节和行内起始元素位置
     */
    public void getIndexPath(int position, IndexPath out) {

        int listSize = groupIndexs.size();

        int row = 0;
        int sec = 0;

        for(int i = 0;i != listSize;++i) {
            // The first section whose running total exceeds the position owns it. With [3, 4],
            // position 3 falls in section 1 at that section's row 0.
            if(groupIndexs.get(i) > position) {

                sec = i;
                if(i == 0) {
                    row = position;
                } else {
                    row = position - groupIndexs.get(i - 1);
                }

                // Turns the row within the section into the index of its first item, so row 1 at 3
                // per row starts at item 3.
                row *= kItemCountOneCell;
                break;
            }
        }

        // A position at or past the last total leaves both values at 0.
        out.sectionIndex = sec;
        out.row = row;
    }

    public void setOnItemClickedListener(OnItemClickedListener l) {
        onItemClickListener = l;
    }

    public void setOnItemLongClickedListener(OnItemLongClickedListener l) {
        onItemLongClickedListener = l;
    }

    /** 获取每项元素宽度 */
    protected int getItemWidth() {
        return kItemWidth;
    }

    /** 获取每项元素高度 */
    protected int getItemHeight() {
        // Items are square by default because the height reuses the width. Subclasses may override
        // this.
        return kItemWidth;
    }

    /**
     * 获取重用视图
     * @param type 视图类型
     */
    protected View getReuseView(int type) {
        LinkedList<View> views = reusedViews.get(type);
        // Returns null when the pool for this type is empty, in which case the caller must create
        // a view.
        if(views == null || views.isEmpty()) return null;
        else return views.removeFirst();
    }

    /**
     * 加入重用视图
     * 要求view实现了TypedView接口
     */
    protected void addReuseView(View view) {
        // The cast throws ClassCastException for a view that does not implement TypedView.
        TypedView typeView = (TypedView)view;
        LinkedList<View> views = reusedViews.get(typeView.getType());
        if(views == null) {
            // A pool is created the first time a type is seen.
            views = new LinkedList<View>();
            reusedViews.append(typeView.getType(), views);
        }
        views.add(view);
    }

    /**
     * 获取相应小节和行的视图
     * @param section 小节位置
     * @param row 行位置
     * @param indexInCell 列表视图内元素位置
     */
    protected abstract View getItemView(int section, int row, int indexInCell, View oldview);

    /**
     * 获取小节数目
     */
    protected abstract int getSectionCount();

    /** 获取指定小节项目数 */
    protected abstract int getSectionItemCount(int section);

    @Override
    public void onClick(View v) {
        if(onItemClickListener != null) {
            onItemClickListener.onItemClicked(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // With no listener, false leaves the long press unconsumed.
        if(onItemLongClickedListener != null) {
            return onItemLongClickedListener.onItemLongClicked(v);
        } else {
            return false;
        }
    }

    public interface OnItemClickedListener {
        public void onItemClicked(View view);
    }

    public interface OnItemLongClickedListener {
        public boolean onItemLongClicked(View view);
    }

    public interface TypedView {
        public int getType();
        public void setType(int type);
    }


    /** 列表单元 */
    private class CellLayout extends LinearLayout {
        public CellLayout(Context context) {
            super(context);

            // Items run left to right inside the configured row padding.
            setOrientation(HORIZONTAL);
            setPadding(kCellPaddingLeft, kCellPaddingTop,
                    kCellPaddingRight, kCellPaddingBottom);
        }
    }

    /**
     * row holds the index of the row's first item within its section, not a row number.
     */
    public class IndexPath {
        public int sectionIndex;
        public int row;
        public IndexPath(int sectionIndex, int row) {
            this.sectionIndex = sectionIndex;
            this.row = row;
        }
    }
}
