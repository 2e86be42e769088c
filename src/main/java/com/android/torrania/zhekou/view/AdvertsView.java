/*
 * Hosts a pull-down panel that pages through advert images and ends with one page of recommended
 * sellers, and can slide itself away. Each Advert becomes an ImageFragment, and the seller list
 * becomes a final RecSellerFragment; AdvertsAdapter feeds them all to a ViewPager. A Handler timer
 * and the page-change listener together form the auto-roll loop, and each page change also slides
 * a cursor strip under the pager. The image loader and the advert click listener are static
 * fields, so the static nested fragments can reach them. The hosting Context must be a
 * FragmentActivity, and setAdvertImages only works after onFinishInflate has built the adapter.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.torrania.zhekou.entity.Advert;
import com.android.torrania.zhekou.entity.RecSeller;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.ImageLoaderGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrania.android.zhezhewang.activity.R;

import java.util.ArrayList;
import java.util.List;

public class AdvertsView extends ViewGroup {

    private static final int ANIM_DURATION = 500;
    public static final int UP = 1;
    public static final int DOWN = 2;
    /**
     * Static, so every instance shares it; each construction resets it to false.
     */
    public static boolean isHandleTouchEvent = false;

    private Context mContext;

    private int mShowState = DOWN;
    /**
     * Static so the static nested fragments can load images without a reference to the view; each
     * new AdvertsView replaces it.
     */
    private static ImageLoader mImageLoader;
    private ImageView mCursor;

    private onAdvertsExitListener advertsExitListener;
    /**
     * Static because ImageFragment is a static class and reads it directly; the last
     * setAdvertClickListener call wins for every instance.
     */
    static onRecommandTagClickListener advertClickListener;
    private AdvertsAdapter mAdapter;
    private int mCursorWidth;
    private boolean isRolling = false;
    private final static int ROLL_INTERVAL = 6000;

    /**
     * Advances the pager one page and wraps to the first page after the last. For example, 3
     * adverts plus the seller page give 4 pages; from index 3 the next index is 4 > 3, so it
     * becomes 0. The runnable does not repost itself; setCurrentItem fires onPageSelected, which
     * schedules the next run.
     */
    private Runnable mSwitchRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            int advertSelectIndex = mViewPager.getCurrentItem();
            advertSelectIndex++;
            int viewCount = mViewPager.getAdapter().getCount();
            if (advertSelectIndex > viewCount - 1)
            {
                advertSelectIndex = 0;
            }
            mViewPager.setCurrentItem(advertSelectIndex);
        }
    };


    private Handler handler;
    private Resources mRes;
    private View mHalfVisibleView;
    private ViewPager mViewPager;

    public AdvertsView(Context context) {
        super(context);
        init(context);
    }

    public AdvertsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdvertsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the panel layout with no parent and adds it as the only child, which onMeasure and
     * onLayout rely on.
     */
    private void init(Context context) {
        mContext = context;
        mRes = mContext.getResources();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adverts, null);
        addView(view);

        isHandleTouchEvent = false;
        handler = new Handler();
        // Replaces the shared static loader that the fragments use.
        mImageLoader = getImageLoader();
    }

    /**
     * Android calls this only after inflating the view from XML. An instance built only in code
     * never reaches it, so mViewPager and mAdapter stay unset.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View view = getChildAt(0);
        RelativeLayout recommandTag = (RelativeLayout) view.findViewById(R.id.advertsTag);
        recommandTag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag closes the panel only while the panel is actually on screen. A tap on
                // the backdrop closes it without that check.
                if (isShown()) {
                    startExitAnim();
                }
            }
        });

        mHalfVisibleView = view.findViewById(R.id.halfTranslucentBg);
        mHalfVisibleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startExitAnim();
            }
        });
        mViewPager = (ViewPager) view.findViewById(R.id.advertsPages);
        mCursor = (ImageView) view.findViewById(R.id.advertsCursor);

        // The adapter keeps this list and changes it in place later through clear and setData.
        List<Fragment> fragments = new ArrayList<Fragment>();
        // Throws ClassCastException unless the view lives in a FragmentActivity.
        android.support.v4.app.FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
        mAdapter = new AdvertsAdapter(fm, fragments);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(onPageChangeListener);

    }

    /**
     * Takes the size from the parent's specs whatever their mode, and passes the same specs to the
     * single child, so the child gets the whole area.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        final View view = getChildAt(0);
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View viewPush = getChildAt(0);
        viewPush.layout(0, 0, getWidth(), getHeight());
    }

    /**
     * The pending switch goes with the window, so a closed screen's pager stops rolling.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(mSwitchRunnable);
    }

    /**
     * Any value other than VISIBLE plays the fade-out animation, including INVISIBLE.
     */
    public void setTransparentViewVisibility(int visibility) {
        mHalfVisibleView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.advert_fade_in);
            mHalfVisibleView.startAnimation(anim);
        } else {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.advert_fade_out);
            mHalfVisibleView.startAnimation(anim);
        }
    }

    /**
     * Changes the backdrop at once, with no fade.
     */
    public void isShowHalfTransparentView(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        mHalfVisibleView.setVisibility(visibility);
    }

    public int getHalfTranparentViewVisiblity() {
        return mHalfVisibleView.getVisibility();
    }

    /**
     * The exit listener runs as soon as the animation starts, not when it ends. Android starts the
     * animation on the next frame, so a listener attached right after startAnimation still
     * receives onAnimationEnd. Only then does the view become GONE and the state become UP.
     */
    public void startExitAnim() {
        setTransparentViewVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.recommand_pull_up);
        startAnimation(anim);

        if (advertsExitListener != null) {
            advertsExitListener.exit();
        }
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                mShowState = UP;
            }
        });

    }

    public void setAdvertsExitListener(onAdvertsExitListener advertsExitListener) {
        this.advertsExitListener = advertsExitListener;
    }

    public void setAdvertClickListener(onRecommandTagClickListener advertClickListener) {
        AdvertsView.advertClickListener = advertClickListener;
    }

    public interface onAdvertsExitListener {
        void exit();
    }


    public interface onRecommandTagClickListener {
        void onTagClick(View view);
    }

    /**
     * Builds the loader from the application context, the background colour and the picture cache
     * directory.
     */
    private ImageLoader getImageLoader()
    {
        return ImageLoaderGenerator.getInstance(mContext.getApplicationContext(),
                R.color.bgColor,
                FileUtils.createDir(FileUtils.CACHE_PIC)).generate();
    }

    /**
     * 设置光标动画的初始宽度
     */

    private void setCursorWidth()
    {
        // Splits the screen width evenly across all pages. For example, 1080 px over 4 pages gives
        // 270 px. The count is at least 1 here because setAdvertImages always adds the seller
        // page.
        mCursorWidth = mRes.getDisplayMetrics().widthPixels / mAdapter.getCount();

        ViewGroup.LayoutParams layoutParams = mCursor.getLayoutParams();
        layoutParams.width = mCursorWidth;
        mCursor.setLayoutParams(layoutParams);
    }

    private int mAdvertSelectedIndex = 0;
    private int mPreAdvertSelectedIndex = 0;

    /**
     * 使游标动起来
     */
    private void cursorMove()
    {
        // Slides the cursor from the previous slot to the new one. With a 270 px cursor, moving
        // from page 1 to page 2 animates from 270 to 540 px. setFillAfter keeps the cursor at its
        // end position after the animation.
        Animation animation = new TranslateAnimation(mCursorWidth * mPreAdvertSelectedIndex, mCursorWidth * mAdvertSelectedIndex, 0, 0);
        animation.setDuration(ANIM_DURATION);
        animation.setFillAfter(true);
        mCursor.startAnimation(animation);
    }

    public boolean isRolling()
    {
        return isRolling;
    }

    /**
     * Turning rolling on schedules only the first switch; after that the loop keeps itself going
     * through onPageSelected.
     */
    public void setRolling(boolean isRolling)
    {
        this.isRolling = isRolling;
        if (isRolling)
        {
            handler.postDelayed(mSwitchRunnable, ROLL_INTERVAL);
        } else {
            handler.removeCallbacks(mSwitchRunnable);
        }
    }

    /**
     * Index numbers match each advert's position in the list, and ImageFragment later hands that
     * number to the click listener. The seller page always comes last.
     */
    public void setAdvertImages(List<Advert> adverts,
                                List<RecSeller> sellers)
    {
        List<ImageFragment> iFragments = new ArrayList<ImageFragment>();
        int index = 0;
        for (Advert advert : adverts) {
            ImageFragment image = ImageFragment.getInstance(advert, index++);
            iFragments.add(image);
        }
        RecSellerFragment rFragment = RecSellerFragment.getInstance(sellers);

        // setData only appends, so the old pages must be cleared first or they would stay in front
        // of the new ones.
        mAdapter.clear();
        mAdapter.setData(iFragments, rFragment);
        mAdapter.notifyDataSetChanged();
        // Runs after the adapter holds the new pages, because the cursor width depends on their
        // count.
        setCursorWidth();
    }

    public void clearAdverts() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    public int getShowState() {
        return mShowState;
    }

    public void setShowState(int mShowState) {
        this.mShowState = mShowState;
    }

    /**
     * Serves pages from a mutable list that it shares with the list created in onFinishInflate.
     */
    private class AdvertsAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragments;

        public AdvertsAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public void clear()
        {
            mFragments.clear();
        }

        public void setData(List<ImageFragment> iFragments,
                             RecSellerFragment rFragment)
        {
            mFragments.addAll(iFragments);
            mFragments.add(rFragment);
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
         * the new fragments actually appear.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }

    public static class RecSellerFragment extends Fragment
    {
        List<RecSeller> sellers;

        /**
         * The sellers list must really be an ArrayList for this cast to succeed, and RecSeller
         * must be Parcelable to go into the Bundle.
         */
        public static RecSellerFragment getInstance(List<RecSeller> sellers)
        {
            RecSellerFragment f = new RecSellerFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("sellers", (ArrayList) sellers);

            f.setArguments(bundle);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads the sellers from the arguments each time the view is built, so a recreated
            // fragment gets them back from its Bundle.
            sellers = getArguments().getParcelableArrayList("sellers");
            GridView grid = new GridView(getActivity());
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            grid.setLayoutParams(params);
            grid.setNumColumns(3);
            grid.setHorizontalSpacing(getResources().getDimensionPixelOffset(R.dimen.recShopsHorizantalSpacing));
            grid.setVerticalSpacing(getResources().getDimensionPixelOffset(R.dimen.recShopsVerticalSpacing));

            ImagesAdapter adapter = new ImagesAdapter();
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position indexes straight into sellers, and the chosen seller's id
                    // starts a GetShopTask.
                    RecSeller seller = sellers.get(position);
                    GetShopTask task = new GetShopTask(getActivity());
                    task.execute(seller.getId());
                }
            });

            return grid;
        }

        public class ImagesAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return sellers.size();
            }

            @Override
            public Object getItem(int position) {
                return sellers.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0; nothing here relies on item ids.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView images;
                if(convertView == null) {
                    images = new ImageView(getActivity());
                    int width = getResources().getDimensionPixelOffset(R.dimen.recShopWidth);
                    int height = getResources().getDimensionPixelOffset(R.dimen.recShopHeight);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
                    images.setLayoutParams(params);
                    images.setScaleType(ImageView.ScaleType.FIT_XY);
                    convertView = images;
                    // The tag is the convertView itself, so a recycled view is reused as the
                    // ImageView it already is.
                    convertView.setTag(images);
                } else {
                    images = (ImageView) convertView.getTag();
                }
                RecSeller seller = sellers.get(position);
                mImageLoader.displayImage(seller.getUrl(), images);

                return convertView;
            }
        }

    }

    public static class ImageFragment extends Fragment
    {
        private Advert advert;
        int advertIndex;

        public static ImageFragment getInstance(Advert advert, int index)
        {
            ImageFragment f = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("advert", advert);
            bundle.putInt("advertIndex", index);

            f.setArguments(bundle);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The advert and its index come from the arguments, so they survive the fragment being
            // recreated by the state pager adapter.
            Bundle data = getArguments();
            advert = data.getParcelable("advert");
            advertIndex = data.getInt("advertIndex");
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            ImageView image = new ImageView(getActivity());
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            image.setLayoutParams(params);
            image.setBackgroundResource(R.drawable.bg_roll);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageLoader.displayImage(advert.getImgPath(), image);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Puts the advert's index on the clicked view so the shared listener can tell
                    // which advert was tapped.
                    v.setTag(Integer.valueOf(advertIndex));
                    if (advertClickListener != null) {
                        advertClickListener.onTagClick(v);
                    }
                }
            });

            return image;
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageSelected(int position)
        {
            // The old index is kept so cursorMove can animate from the previous slot to the new
            // one.
            mPreAdvertSelectedIndex = mAdvertSelectedIndex;
            mAdvertSelectedIndex = position;
            // Removing the callback first and then posting restarts the 6-second countdown from
            // this selection, so a manual swipe does not leave an earlier switch pending.
            handler.removeCallbacks(mSwitchRunnable);
            handler.postDelayed(mSwitchRunnable, ROLL_INTERVAL);

            cursorMove();
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPx)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

    };


    public View getViewPager() {
        return mViewPager;
    }

}
