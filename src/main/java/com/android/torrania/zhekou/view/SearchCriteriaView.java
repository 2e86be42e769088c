/*
 * A row of three search criteria, each a clickable label with an arrow icon, inflated from
 * search_criteria. A tap maps the label to index 0–2 and asks the registered listener whether to
 * react. When the listener returns true, that item's arrow rotates up or down according to one
 * shared collapsed flag, which then flips. Callers set the three labels with an array, can grey
 * out or restore single items, and changes to GONE or VISIBLE are also applied to every child.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrania.android.zhezhewang.activity.R;

public class SearchCriteriaView extends LinearLayout implements View.OnClickListener{

    private Context mContext;
    private TextView mCriterion1;
    private TextView mCriterion2;
    private TextView mCriterion3;
    private ImageView mArrow1;
    private ImageView mArrow2;
    private ImageView mArrow3;
    /**
     * Created once and shared by all three arrows: up turns 0 to 180 degrees, down turns 180 to
     * 360, both about the icon's centre.
     */
    private Animation mArrowUpAnim;
    private Animation mArrowDownAnim;
    
    private onSearchCriteriaClickListener searchCriteriaClickListener;
    /**
     * One flag for the whole row, not per item. Example: item 0 animates up and sets it true, so a
     * later tap on item 1 plays the down turn.
     */
    private boolean isCollapsed = false;
    
    public SearchCriteriaView(Context context) {
        super(context);
        init(context);
    }

    public SearchCriteriaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.search_criteria, null);
        
        mCriterion1 = (TextView) view.findViewById(R.id.searchCriterion1);
        mCriterion2 = (TextView) view.findViewById(R.id.searchCriterion2);
        mCriterion3 = (TextView) view.findViewById(R.id.searchCriterion3);
        
        mCriterion1.setOnClickListener(this);
        mCriterion2.setOnClickListener(this);
        mCriterion3.setOnClickListener(this);
        
        mArrow1 = (ImageView) view.findViewById(R.id.searchCriterionArrow1);
        mArrow2 = (ImageView) view.findViewById(R.id.searchCriterionArrow2);
        mArrow3 = (ImageView) view.findViewById(R.id.searchCriterionArrow3);
        
        // FILL_PARENT is the older name of MATCH_PARENT, so the inflated layout fills this view
        // both ways.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(view, params);
        
        mArrowUpAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mArrowDownAnim = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        
    }
    
    public void setCriteriaText(String[] criteriaText){
        // Anything other than exactly three labels throws; a null array fails on the length read.
        if(criteriaText.length != 3){
            throw new RuntimeException("the string array's length must be 3");
        }
        mCriterion1.setText(criteriaText[0]);
        mCriterion2.setText(criteriaText[1]);
        mCriterion3.setText(criteriaText[2]);
    }

    @Override
    public void onClick(View view) {
        // Stays 0 for an unknown id, so such a click is reported as item 0.
        int clickItem = 0;
        switch (view.getId()) {
        case R.id.searchCriterion1:
            clickItem = 0;
            break;
        case R.id.searchCriterion2:
            clickItem = 1;
            break;
        case R.id.searchCriterion3:
            clickItem = 2;
            break;
        default:
        }
        // The listener must be set before the first tap; its return value alone decides whether
        // the arrow turns.
        boolean shouldMove = searchCriteriaClickListener.onClick(view, clickItem);
        if(shouldMove) {
            playArrowAnim(clickItem);
        }
    }
    
    public void setSearchCriteriaClickListener(
            onSearchCriteriaClickListener searchCriteriaClickListener) {
        this.searchCriteriaClickListener = searchCriteriaClickListener;
    }
    
    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    public interface onSearchCriteriaClickListener{
        public boolean onClick(View v, int item);
    }
    
    public void playArrowAnim(int item){
        Animation tempAnim;
        // The animation is picked from the flag before it is toggled: false gives the up turn,
        // true gives the down turn.
        if(isCollapsed){
            tempAnim = mArrowDownAnim;
        } else {
            tempAnim = mArrowUpAnim;
        }
        isCollapsed = !isCollapsed;
        tempAnim.setDuration(500);
        // fillAfter leaves the arrow at its end angle; the down turn ends at 360, which looks the
        // same as 0.
        tempAnim.setFillAfter(true);
        switch (item) {
        case 0:
            mArrow1.startAnimation(tempAnim);
            break;
        case 1:
            mArrow2.startAnimation(tempAnim);
            break;
        case 2:
            mArrow3.startAnimation(tempAnim);
            break;
        // Any index outside 0–2 falls back to the first arrow.
        default:
            mArrow1.startAnimation(tempAnim);
        }
    }
    
    /**
     * Greys the label and arrow of one item and makes the label non-clickable, so taps on it no
     * longer reach onClick; indexes outside 0–2 act on item 0.
     */
    public void setClickDisabled(int item){
        int gray = getResources().getColor(R.color.gray);
        switch (item) {
        case 0:
            mCriterion1.setTextColor(gray);
            mArrow1.setImageResource(R.drawable.arrow_gray);
            mCriterion1.setClickable(false);
            break;
        case 1:
            mCriterion2.setTextColor(gray);
            mArrow2.setImageResource(R.drawable.arrow_gray);
            mCriterion2.setClickable(false);
            break;
        case 2:
            mCriterion3.setTextColor(gray);
            mArrow3.setImageResource(R.drawable.arrow_gray);
            mCriterion3.setClickable(false);
            break;
        default:
            mCriterion1.setTextColor(gray);
            mArrow1.setImageResource(R.drawable.arrow_gray);
            mCriterion1.setClickable(false);
        }
    }
    
    /**
     * Reverses setClickDisabled for one item: black text, the down-triangle icon and clickable
     * again, with the same fallback to item 0.
     */
    public void recoverClickState(int item){
        int black = getResources().getColor(android.R.color.black);
        switch (item) {
        case 0:
            mCriterion1.setTextColor(black);
            mArrow1.setImageResource(R.drawable.search_criteria_triangle_down);
            mCriterion1.setClickable(true);
            break;
        case 1:
            mCriterion2.setTextColor(black);
            mArrow2.setImageResource(R.drawable.search_criteria_triangle_down);
            mCriterion2.setClickable(true);
            break;
        case 2:
            mCriterion3.setTextColor(black);
            mArrow3.setImageResource(R.drawable.search_criteria_triangle_down);
            mCriterion3.setClickable(true);
            break;
        default:
            mCriterion1.setTextColor(black);
            mArrow1.setImageResource(R.drawable.search_criteria_triangle_down);
            mCriterion1.setClickable(true);
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        // The container's own visibility is set first. Only GONE and VISIBLE are passed on to the
        // children; INVISIBLE leaves them as they were.
        super.setVisibility(visibility);
        int count = getChildCount();
        if(visibility == View.GONE) {
            for(int i = 0; i < count; i++) {
                getChildAt(i).setVisibility(View.GONE);
            }
        } else if(visibility == View.VISIBLE) {
            for(int i = 0; i < count; i++) {
                getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }
}
