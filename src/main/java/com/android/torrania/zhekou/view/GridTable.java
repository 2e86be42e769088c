/*
 * Table that lays text items out in rows of numberPerRow cells. init computes the row count from
 * the item count and must run before addTextItems, which inflates one cell per string and fills
 * rows in order. A click on a cell reports its 1-based position to the optional listener.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

/**
 * 实现表格
 */
public class GridTable extends TableLayout {
    public static final int NUMBER_OF_VIEWS_PER_ROW = 4;
    public static final int FOOD = 2;
    String TAG = "TEST--->";
    private int row;
    private Context mContext;
    public OnItemClickListener itemClickListener;
    // 每行放置的view的数目
    private int numberPerRow;

    public GridTable(Context context) {
        super(context);
        this.mContext = context;
    }

    public GridTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridTable);
        // Falls back to 4 when the attribute is absent; the one-argument constructor leaves 0,
        // which init replaces with 4.
        numberPerRow = a.getInt(R.styleable.GridTable_numberPerRow, NUMBER_OF_VIEWS_PER_ROW);
        a.recycle();
    }

    /**
     * 初始化
     *
     * @param number 文字的数量
     */
    public void init(int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("number must be bigger than 0");
        }
        if(numberPerRow == 0){
        	numberPerRow = NUMBER_OF_VIEWS_PER_ROW;
        }
        // Row count is the item count divided by the row size, rounded up: 10 items at 4 per row
        // give 10 / 4 = 2, plus 0.5 is 2.5, which rounds to 3.
        if (number % numberPerRow == 0) {
            row = number / numberPerRow;
        } else {
            row = Math.round(number / numberPerRow + 0.5f);
        }
    }

    /**
     * 添加文本项（文本不可能太多，可以一次性加载）
     *
     * @param data 信息
     */
    public void addTextItems(String[] data) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 放到哪一个view
        int temp = 0;
        // Runs row + 1 times; the inner loop stops once data runs out. If init was never called,
        // row is 0 and one row is built.
        for (int i = 0; i <= row; i++) {
            TableRow tableRow = new TableRow(mContext);
            for (int j = 0; j < numberPerRow && temp < data.length; j++) {
                final TextView textView = (TextView) inflater.inflate(R.layout.categories_item,
                        null);
                textView.setText(data[temp]);
                // The index passed to the listener is 1-based: the first cell reports 1, the third
                // reports 3.
                final int index = ++temp;
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                // Margins are raw pixels: 5 on each side and 15 below each cell.
                params.setMargins(5, 0, 5, 15);
                params.weight = 0;
                tableRow.addView(textView, params);
                // 设置点击监听
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.OnItemClick(textView, index);
                        }
                    }
                });
            }
            addView(tableRow);
        }
        // 设置列缩小移动
        this.setShrinkAllColumns(true);
        // 列的拉伸,这里是全部拉伸
        this.setStretchAllColumns(true);
    }

    /**
     * 获取分割线
     *
     * @return view
     */
    private View getDivider() {
        View divider = new View(mContext);
        divider.setBackgroundResource(R.color.silver);
        return divider;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void OnItemClick(View view, int index);
    }
}
