/*
 * Shows a paged list of shops whose source is chosen by the launching intent's action: a keyword
 * or category search with a filter bar (NORMAL), a ranking list with a kind filter (RANK), or one
 * of three fixed lists (HOTEST, LATEST, BEST). onCreate sets mSource, then init reads the city
 * code and coordinates from preferences, initWidgets builds the list, the filter popups and the
 * search box, and initAreas loads city areas from the cache or the network. getShops starts a
 * GetShopsTask, which appends one page to mShops and advances mPage; mPage, mShopTotalNumber,
 * mNowShopNumber and mShowJustOnce together control paging. Filter picks, history picks and new
 * searches call clearShopList and then getShops, while scrolling to the end calls getShops for the
 * next page. mMode records whether the filter bar is slid down into view or hidden above.
 */
package com.torrania.android.zhezhewang.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.adapter.ShopAdapter;
import com.android.torrania.zhekou.entity.Area;
import com.android.torrania.zhekou.entity.AreaOfStore;
import com.android.torrania.zhekou.entity.Shop;
import com.android.torrania.zhekou.entitybuilder.BaseBuilder;
import com.android.torrania.zhekou.entitybuilder.CityAreaBuilder;
import com.android.torrania.zhekou.entitybuilder.ShopListBuilder;
import com.android.torrania.zhekou.service.HttpService;
import com.android.torrania.zhekou.util.GetShopTask;
import com.android.torrania.zhekou.util.PreferencesUtils;
import com.android.torrania.zhekou.view.AutoLoadListener;
import com.android.torrania.zhekou.view.ErrorPage;
import com.android.torrania.zhekou.view.GoSearchView;
import com.android.torrania.zhekou.view.HelperDialog;
import com.android.torrania.zhekou.view.LoadListView;
import com.android.torrania.zhekou.view.LoadingDialog;
import com.android.torrania.zhekou.view.SearchCriteriaView;
import com.torrania.android.zhezhewang.R;
import com.torrania.android.zhezhewang.activity.base.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索结果列表
 */
public class SearchResultActivity extends BaseActivity implements
        SearchCriteriaView.onSearchCriteriaClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, GoSearchView.onKeyEventPreImeHandler {
    /**
     * Actions matched in onCreate to set mSource. An intent with no action, or with any unlisted
     * action, leaves mSource at its initial value NORMAL.
     */
    public static final String BEST_DISCOUNT_INTENT_ACTION = "zhekou.bestdiscount";// 最佳折扣列表
    public static final String LASTEST_SHOPS_INTENT_ACTION = "zhekou.lastestShops";// 最新签约商户列表
    public static final String HOTEST_SHOPS_INTENT_ACTION = "zhekou.hotestShops";// 热门商户列表
    public static final String ZHEKOU_RANK = "zhekou.rankdiscount";
    // 列表数据来源
    private static final int NORMAL = 0;
    /**
     * The HOTEST, LATEST and BEST values are sent to GetShopsTask as args[0] strings and must
     * match its "1", "2" and "3" constants.
     */
    private static final int HOTEST = 1;
    private static final int LATEST = 2;
    private static final int BEST = 3;
    private static final int RANK = 4;// 直接从排行榜过来

    /**
     * Joins history keywords into one preference string. A keyword that itself contains "&" comes
     * back from getKeywordsFromPreference as separate entries.
     */
    private static final String SEPARATOR = "&";// 搜索关键字之间的分隔标志
    /**
     * Filled with the city code, so each city's area JSON is cached under its own preference key.
     */
    private static final String AREA_FILE_NAME = "areas_%s";
    /**
     * Thirty days in seconds, not milliseconds; isOutofdate divides the elapsed milliseconds by
     * 1000 before comparing.
     */
    private static final long MONTH = 30 * 24 * 60 * 60L;
    /**
     * Size cap for search history; onSearch drops the oldest entry once the list holds this many.
     */
    private static final int KEYWORDS_NUMBER = 8;// 搜索历史关键字个数
    // intent传递过来信息的键的值
    public static final String SORT = "sort";
    public static final String AREAID = "areaid";
    public static final String STREETID = "street_id";
    public static final String SEARCH_KEYWORD = "keyword";
    public static final String SEARCH_MAINKIND = "mainkind";
    public static final String LATITUDE = "latitude";
    public static final String LONGTITUDE = "longtitude";
    public static final String SORT_ORDER = "sort_order";
    private static final String AREA = "area";
    private static final String KIND = "kind";
    private static final String DISCOUNT = "discount";

    /**
     * Values sent to the server as the order parameter; DEFAULT_SORT also serves as the "all"
     * discount flag for mDiscount.
     */
    public static final int DISTANCE_PRIORITY = 2;
    public static final int LATEST_PRIORITY = 4;
    public static final int HOT_PRIORITY = 3; // 按人气排序
    /**
     * mMode values: UP means the filter bar is hidden above the title bar, DOWN means it sits
     * below it and can open popups.
     */
    private static final int UP = 1; // 上翻
    private static final int DOWN = 2; // 下翻
    public static final int DEFAULT_SORT = 1;

    /**
     * Slot of the last tapped filter item: 0 area, 1 sort or kind, 2 discount. The popup dismiss
     * listener replays the arrow animation for this slot.
     */
    private int mSearchCriteriaClickIndex; // 筛选栏点击位置
    private int mMode = UP; // 初始模式：上翻
    private SearchCriteriaView mSearchCriteria; // 快速筛选控件
    /**
     * Label of the tapped slot. itemClickListener writes the chosen text here, so onClick(View,
     * int) must run before any popup item is clicked.
     */
    private TextView mSearchCriterion;
    private PopupWindow mCriteriaWindow; // 筛选弹出框
    private LoadListView mShopList; // 商家列表
    private View mHeaderView;
    private int mSource = NORMAL; // 列表数据来自哪里
    private String mKeyword = "";
    private String mAreaId = "";
    private String mBusinessAreaId = "";
    private int mSort = DEFAULT_SORT;// 默认排序
    private int mDiscount = DEFAULT_SORT;// 默认全部
    private String mMainkind = "";
    /**
     * Placeholders only; init overwrites both coordinates from preferences.
     */
    private String mLon = "0";
    private String mLat = "0";
    private String mCitycode = "";
    private String mDistance = "";
    /**
     * Paging state: mPage is the next page to request, mShopTotalNumber the server's total, and
     * mNowShopNumber the count already loaded. mShowJustOnce limits the "no more shops" toast to
     * once per list.
     */
    private int mPage = 1;// 页码默认为第一页
    private int mShopTotalNumber = 0;// 商家总数量
    private int mNowShopNumber = 0;// 加载过以后显示的商家数量
    private boolean mShowJustOnce = true;

    private ShopAdapter mShopAdapter;
    private ListView mSortList; // 排序方式列表
    private ListView mDiscountList; // 折扣分类
    private ListView mAreasList; // 区域
    private ListView mSearchHistoryList; // 搜索历史
    private ImageView mEmptyView;
    private ErrorPage mErrorPage; // 列表页错误
    private LinearLayout mSearchLayout;

    private TranslateAnimation mUpTAnim; // 隐藏快速筛选栏
    private TranslateAnimation mDownTAnim; // 显示快速筛选栏
    private GoSearchView mSearchView; // 搜索栏
    private Resources mRes;
    private HttpService mHttpService;
    /**
     * Built only in initSearchCriteria, in display order after the requested sort is moved to the
     * front; setSortValue maps popup positions through it.
     */
    private List<Sort> mSorts;
    private List<Shop> mShops;
    private List<Area> mAreas;
    /**
     * Kind ids parallel to the typeNames labels, so a popup position in RANK mode indexes both
     * arrays.
     */
    private String[] mKinds;
    private PreferencesUtils mPref;
    private TextView mKeywordText; // 关键字视图
    /**
     * Oldest first. HistoryWordsAdapter reads this same list, so its changes appear in the history
     * view.
     */
    private List<String> mSearchKeywords = new ArrayList<String>();// 关键字集合
    private HistoryWordsAdapter mWordsAdapter;
    /**
     * Marks a request that came from typing a keyword or picking a history entry. getShops then
     * clears mMainkind instead of mKeyword, and a successful response resets it.
     */
    private boolean isKeySearch = false;


    /**
     * Order matters here: init creates mPref and mRes, which initWidgets needs; initAreas needs
     * mCitycode from init; getShops needs the adapter and error page built by initWidgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        Intent intent;

        intent = getIntent();
        String intentAction = intent.getAction();
        TextView title = (TextView) findViewById(R.id.shopListTitle);

        if (TextUtils.isEmpty(intentAction)) {
            mSource = NORMAL;
        } else if (!TextUtils.isEmpty(intentAction)
                && intentAction.equals(HOTEST_SHOPS_INTENT_ACTION)) {
            mSource = HOTEST;
            title.setText(getString(R.string.recommendShop));
        } else if (!TextUtils.isEmpty(intentAction)
                && intentAction.equals(LASTEST_SHOPS_INTENT_ACTION)) {
            mSource = LATEST;
            title.setText(getString(R.string.latestIn));
        } else if (!TextUtils.isEmpty(intentAction)
                && intentAction.equals(BEST_DISCOUNT_INTENT_ACTION)) {
            mSource = BEST;
            title.setText(getString(R.string.goodDiscount));
        } else if (!TextUtils.isEmpty(intentAction)
                && intentAction.equals(ZHEKOU_RANK)) {
            // RANK opens sorted by popularity, unless initRankCriteria finds a SORT extra that
            // overrides it.
            mSource = RANK;
            // 默认加载人气最旺排序
            mSort = HOT_PRIORITY;
            title.setText(getString(R.string.zhekouRank));
        }

        // 初始化控件
        init();
        // 初始化组件
        initWidgets();
        initAreas();
        // 获取商家列表
        getShops();
        // 显示排序的帮助信息
        if (((Boolean) mPref.getData("show_sort_help", "boolean"))
                && (mSource == NORMAL || mSource == RANK)) {
            // The Handler is created on the main thread, so the delayed Runnable runs there two
            // seconds later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A page left within the delay shows nothing; the help waits for the next one.
                    if (isFinishing())
                        return;
                    showSortHelp();
                    mPref.saveData("show_sort_help", false);
                }
            }, 2000);
        }
    }


    /**
     * 初始化控件
     */
    private void init() {
        mRes = getResources();
        mPref = new PreferencesUtils(this);
        mHttpService = new HttpService(this);
        mShops = new ArrayList<Shop>();
        // The city code is used in the area cache key and in every shop request.
        mCitycode = (String) mPref.getData("citycode", "string");
        mLat = (String) mPref.getData(LATITUDE, "string");
        mLon = (String) mPref.getData(LONGTITUDE, "string");
        initUpTAnim();
        initDownTAnim();
    }


    /**
     * 初始化组件
     */
    private void initWidgets() {
        // These extras may be absent and read as null. getShops checks mMainkind with
        // TextUtils.isEmpty, and GetShopsTask turns null arguments into "".
        Intent intent = getIntent();
        mKeyword = intent.getStringExtra(SEARCH_KEYWORD);
        mMainkind = intent.getStringExtra(SEARCH_MAINKIND);
        mAreaId = intent.getStringExtra(AREAID);
        mBusinessAreaId = intent.getStringExtra(STREETID);

        // 返回
        TextView backSearchResult = (TextView) findViewById(R.id.backSearchResult);
        backSearchResult.setOnClickListener(this);
        // 快速筛选条件
        ImageView searchCriteria = (ImageView) findViewById(R.id.searchCriteria);
        searchCriteria.setOnClickListener(this);
        // Only NORMAL and RANK assign mSearchCriteria; for other sources it stays null, so later
        // code touching it sits behind the same source checks.
        if (mSource == NORMAL)
            initSearchCriteria();
        else if (mSource == RANK)
            initRankCriteria();

        // 商家主列表
        mShopList = (LoadListView) findViewById(R.id.searchResultShopList);
        // The adapter receives this list, so every later change to mShops must modify it in place
        // rather than assign a new list.
        mShops = new ArrayList<Shop>();
        // The header is always built, because mKeywordText is used later, but it is attached only
        // when a keyword was passed in. When attached, it takes list position 0, which onItemClick
        // must account for.
        mHeaderView = initShopHeaderView();
        if (!TextUtils.isEmpty(mKeyword)) {
            mShopList.addHeaderView(mHeaderView);
        }
        boolean isPicShow = (Boolean) mPref.getData("picshow", "boolean");
        mShopAdapter = new ShopAdapter(this, mShops, imageLoader, "not_nearby",isPicShow, false);
        mShopList.setAdapter(mShopAdapter);

        // 滚动监听
        AutoLoadListener loadListener = new AutoLoadListener(autoLoadCallBack);
        mShopList.setOnScrollListener(loadListener);
        mShopList.setOnItemClickListener(this);

        // 当没有查询结果时显示的空view
        mEmptyView = (ImageView) findViewById(R.id.emptyLayout);

        // 列表页错误
        mErrorPage = (ErrorPage) findViewById(R.id.errorShops);
        // A retry requests the same mPage, because mPage advances only after a successful
        // response.
        mErrorPage.setOnErrorRefreshHandler(new ErrorPage.onErrorRefreshHandler() {
            @Override
            public void refresh() {
                getShops();
            }
        });

        // A swipe-up gesture on the list hides the filter bar when it is shown.
        if (mSource == NORMAL || mSource == RANK) {
            mShopList.setOnTouchListener(new View.OnTouchListener() {
                int lastX = 0, lastY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = (int) event.getX();
                            lastY = (int) event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int offsetX = x - lastX;
                            int offsetY = y - lastY;
                            // 上滑动效果
                            if (offsetY < -15
                                    && Math.abs(offsetY) > Math.abs(offsetX)
                                    && mMode == DOWN) {
                                mSearchCriteria.startAnimation(mUpTAnim);
                                mMode = UP;
                            }

                            lastX = x;
                            lastY = y;
                            break;

                        case MotionEvent.ACTION_UP:
                            lastX = 0;
                            lastY = 0;
                            break;
                    }

                    // Returning false lets the ListView still handle scrolling and item clicks.
                    return false;
                }
            });
        }

        // 如果设置页不显示搜索栏，则默认初始化筛选栏
        boolean isSearchBarShown = (Boolean) mPref.getData(
                "show_search_cretiria", "boolean");
        if (!isSearchBarShown && (mSource == NORMAL || mSource == RANK)) {
            int width = mSearchCriteria.getWidth();
            int height = mSearchCriteria.getHeight();
            int top = mRes.getDimensionPixelOffset(R.dimen.barHeight);
            // 定位搜索栏
            mSearchCriteria.layout(0, top, width, top + height);
            // 设置搜索栏顶边距
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchCriteria
                    .getLayoutParams();
            params.setMargins(0, top, 0, 0);
            mSearchCriteria.setLayoutParams(params);
            mMode = DOWN; // 筛选栏显示模式
        }

        // The search box and history exist only for NORMAL and RANK, so mSearchView and
        // mSearchLayout stay null for other sources and the toggle button is hidden.
        if (mSource == NORMAL || (mSource == RANK))
            initSearchWidget();
        else {
            searchCriteria.setClickable(false);
            searchCriteria.setVisibility(View.GONE);
        }
    }


    /**
     * 获得商家主列表头部view
     *
     * @return header view
     */
    private View initShopHeaderView() {
        // Builds the keyword header shown above the results. It uses AbsListView.LayoutParams
        // because it is added to a ListView, with its height fixed by shopHeaderHeight.
        View view = getLayoutInflater().inflate(R.layout.shoplist_header, null);
        // 关键字视图
        mKeywordText = (TextView) view.findViewById(R.id.searchKeyword);
        // 设置搜索关键字文本
        Intent searchResultIntent = getIntent();
        String keyword = searchResultIntent
                .getStringExtra(SEARCH_KEYWORD);
        mKeywordText.setText(keyword);
        // 删除搜索关键字按钮
        ImageView delKeyword = (ImageView) view
                .findViewById(R.id.searchKeywordDel);
        delKeyword.setOnClickListener(this);
        AbsListView.LayoutParams params;
        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mRes
                .getDimensionPixelOffset(R.dimen.shopHeaderHeight));
        view.setLayoutParams(params);
        return view;
    }


    /**
     * Builds the sort and discount popups for NORMAL mode. Sort values are numbered from 1 in
     * resource order, so the first entry equals DEFAULT_SORT.
     */
    private void initSearchCriteria() {
        initCriteriaWindow();
        mSearchCriteria = (SearchCriteriaView) findViewById(R.id.searchCriteriaBar);
        mSearchCriteria.setSearchCriteriaClickListener(this);
        mSearchCriteria.setVisibility(View.VISIBLE);
        String[] sortArray = mRes.getStringArray(R.array.sortOrder);
        String[] discountArray = mRes.getStringArray(R.array.discountOrder);
        mSorts = new ArrayList<Sort>();
        int i = 1;
        for (String sortText : sortArray) {
            Sort sort = new Sort();
            sort.sortText = sortText;
            sort.sortValue = i++;
            mSorts.add(sort);
        }
        // 如果是从分类点进去的列表需要把对应分类放到开头
        Intent intent = getIntent();
        // Moves the requested sort to the front. For example, with four sorts and SORT=3,
        // [1,2,3,4] becomes [3,1,2,4]; the moved entry is not visited again. Because positions
        // shift, setSortValue must read sortValue from mSorts rather than use the position itself.
        mSort = intent.getIntExtra(SORT, DEFAULT_SORT);
        for (int j = 0; j < mSorts.size(); j++) {
            Sort temp = mSorts.get(j);
            if (temp.sortValue == mSort && mSort != DEFAULT_SORT) {
                mSorts.remove(j);
                mSorts.add(0, temp);
            }
        }

        // Initial labels for the three slots: "全部" for area, then whatever sort now sits first,
        // then the first discount.
        mSearchCriteria.setCriteriaText(new String[] { "全部",
                mSorts.get(0).sortText, discountArray[0] });
        List<String> sortContents = new ArrayList<String>();
        for (Sort sort : mSorts) {
            sortContents.add(sort.sortText);
        }
        mSortList = showSortView(sortContents);
        // The tags route clicks in itemClickListener to the right branch.
        mSortList.setTag(SORT);

        List<String> discountContents = Arrays.asList(discountArray);
        mDiscountList = showSortView(discountContents);
        mDiscountList.setTag(DISCOUNT);

        mSortList.setOnItemClickListener(itemClickListener);
        mDiscountList.setOnItemClickListener(itemClickListener);
    }


    /**
     * RANK mode shows kinds in the middle slot instead of sort orders, so mSorts stays null here.
     * mMainkind is set to the first kind id, which replaces any SEARCH_MAINKIND extra read
     * earlier.
     */
    private void initRankCriteria() {
        initCriteriaWindow();
        mSearchCriteria = (SearchCriteriaView) findViewById(R.id.searchCriteriaBar);
        mSearchCriteria.setSearchCriteriaClickListener(this);
        mSearchCriteria.setVisibility(View.VISIBLE);
        String[] discountArray = mRes.getStringArray(R.array.discountOrder);
        String[] kindsArray = mRes.getStringArray(R.array.typeNames);// 分类中文名
        Intent intent = getIntent();
        // Falls back to the current mSort, which onCreate set to HOT_PRIORITY.
        mSort = intent.getIntExtra(SORT, mSort);
        // 排行榜中的类型（英文）
        mKinds = mRes.getStringArray(R.array.hotKindsIds);
        mMainkind = mKinds[0];
        mSearchCriteria.setCriteriaText(new String[] { "全部", kindsArray[0],
                discountArray[0] });
        mSortList = showSortView(Arrays.asList(kindsArray));
        mSortList.setTag(KIND);
        List<String> discountContents = Arrays.asList(discountArray);
        mDiscountList = showSortView(discountContents);
        mDiscountList.setTag(DISCOUNT);

        mSortList.setOnItemClickListener(itemClickListener);
        mDiscountList.setOnItemClickListener(itemClickListener);
    }


    /**
     * 初始化排序下面的区域视图
     */
    private void initAreas() {
        // Uses area JSON cached in preferences unless it is missing or isOutofdate reports it as
        // stale; in those cases GetAreaTask fetches it and builds the list when done.
        String areaFileName = String.format(AREA_FILE_NAME, mCitycode);
        // 先判断本地是否有数据
        String areaFile = (String) mPref.getData(areaFileName, "string");
        CityAreaBuilder builder = new CityAreaBuilder();

        if (TextUtils.isEmpty(areaFile)) {
            new GetAreaTask().execute(mCitycode);// 无区域信息开始从网络获取区域信息
        } else {
            boolean isOutofdate = isOutofdate();
            // 已过期要重新获取一次
            if (isOutofdate) {
                new GetAreaTask().execute(mCitycode);
            } else {
                // 未过期从本地读取数据
                builder.build(areaFile);
                if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    mAreas = builder.getAreas();
                    // Adds an "all" entry with an empty id to the front of each area's store list.
                    // Both paths in GetAreaTask repeat this step.
                    for (Area area : mAreas) {
                        AreaOfStore as = new AreaOfStore();
                        as.setId("");
                        as.setName(mRes.getString(R.string.all));
                        area.getStores().add(0, as); // 为每个分类添加一个全部
                    }

                    mAreasList = showAreaView(mAreas);
                    mAreasList.setTag(AREA);
                    mAreasList.setOnItemClickListener(itemClickListener);
                }
            }
        }
    }


    /**
     * 获取商家信息
     */
    private void getShops() {
        // 筛选范围
        if (mSource == NORMAL || mSource == RANK) {
            // 按照类型搜索 清空关键字
            if (!TextUtils.isEmpty(mMainkind)) {
                if (isKeySearch) {
                    mMainkind = "";
                } else {
                    mKeyword = "";
                }
            }

            // The argument order must match the index reads in doInBackground: 0 source, 1 key, 2
            // lon, 3 lat, 4 range, 5 city, 6 area, 7 store area, 8 main type, 9 discount flag, 10
            // order, 11 page.
            new GetShopsTask().execute("0", mKeyword, mLon,mLat, mDistance, mCitycode, mAreaId,
                    mBusinessAreaId, mMainkind, String.valueOf(mDiscount),String.valueOf(mSort),
                    String.valueOf(mPage));


        } else if (mSource == LATEST || mSource == HOTEST || mSource == BEST) {
            // Fixed lists send the source code, city, page, a page size of 10, and two "0" strings
            // that arrive as args[4] and args[5].
            new GetShopsTask().execute(String.valueOf(mSource),mCitycode,
                    String.valueOf(mPage),String.valueOf(10),"0", "0");
        }
    }


    // 筛选栏点击监听事件
    @Override
    public boolean onClick(View v, int clickIndex) {
        boolean isHandled = true;
        mSearchCriteriaClickIndex = clickIndex;
        mSearchCriterion = (TextView) v;
        if (mMode == UP)
            isHandled = false;
        else {
            int height = 0;
            switch (clickIndex) {
                case 0:
                    height = mRes
                            .getDimensionPixelSize(R.dimen.searchAreaHeight);
                    showSearchCriteria(mAreasList, height);
                    break;
                case 1:
                    height = mRes
                            .getDimensionPixelSize(R.dimen.searchSortHeight);
                    showSearchCriteria(mSortList, height);
                    break;
                case 2:
                    height = mRes
                            .getDimensionPixelSize(R.dimen.searchSortHeight);
                    showSearchCriteria(mDiscountList, height);
                    break;

                default:
                    break;
            }
        }

        return isHandled;
    }


    /**
     * 初始化筛选POPUPWINDOW
     */
    private void initCriteriaWindow() {
        // A full-screen popup whose coloured area outside the list closes it on touch down. The
        // popup is given a background drawable, which PopupWindow needs for outside touches and
        // the back key to dismiss it.
        View view = getLayoutInflater().inflate(R.layout.search_criteria_area,
                null);
        // 初始化筛选弹出框
        mCriteriaWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mCriteriaWindow.setContentView(view);
        // popwindow外点击关闭
        mCriteriaWindow.setBackgroundDrawable(new BitmapDrawable());
        mCriteriaWindow.setFocusable(true);
        mCriteriaWindow.setOutsideTouchable(true);
        // popwindow color view touch
        View colorView = view.findViewById(R.id.searchCriteriaColorView);
        colorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isHandled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mCriteriaWindow.isShowing()) {
                        mCriteriaWindow.dismiss();
                    }
                    isHandled = true;
                }

                return isHandled;
            }

        });
        // mCriteriaWindow消失事件
        mCriteriaWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mSearchCriteria.playArrowAnim(mSearchCriteriaClickIndex);
            }
        });
    }


    /**
     * 展示筛选表，包括区域、排序、目录、折扣
     *
     * @param view
     *            筛选列表
     * @param height
     *            高度
     */
    private void showSearchCriteria(View view, int height) {
        // The container is emptied first because the same ListView instances are reused, and a
        // view that already has a parent cannot be added again.
        LinearLayout container = (LinearLayout) mCriteriaWindow
                .getContentView().findViewById(R.id.searchCriteriaContainer);
        container.removeAllViews();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container
                .getLayoutParams();
        params.height = height;
        container.setLayoutParams(params);
        container.addView(view);

        // The popup is anchored directly under the filter bar.
        mCriteriaWindow.showAsDropDown(mSearchCriteria, 0, 0);
        mCriteriaWindow.update();
    }


    // 视图点击监听器
    @Override
    public void onClick(View view) {
        // Back button: when a header and search view exist, an open keyboard is hidden before the
        // page finishes.
        switch (view.getId()) {
            case R.id.backSearchResult:
                // 软键盘打开时先隐藏
                if (mShopList.getHeaderViewsCount() > 0 && mSearchView != null) {
                    if (isSoftInputActive()) {
                        hideSoftInput();
                    }
                }
                defaultFinish();
                break;

            case R.id.searchCriteria:
                // 判断搜索栏是否隐藏，以免出现界面错乱现象
                if (!mSearchView.isShown()) {
                    // 向下还原动画
                    if (mMode == UP) {
                        mSearchCriteria.startAnimation(mDownTAnim);
                        mMode = DOWN;
                    } else {
                        mSearchCriteria.startAnimation(mUpTAnim);
                        mMode = UP;
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * 显示各种排序列表
     *
     */
    private ListView showSortView(List<String> contents) {
        // Inflates a centred list of fixed width. Each call creates a new SortAdapter whose
        // highlighted row starts at 0.
        ListView list = (ListView) getLayoutInflater().inflate(
                R.layout.search_criteria_list, null);
        int width = mRes.getDimensionPixelOffset(R.dimen.cityListWidgetWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        list.setLayoutParams(params);

        SortAdapter adapter = new SortAdapter(this, contents);
        list.setAdapter(adapter);

        return list;
    }


    /**
     * Same layout as showSortView, but rows show area names through AreaListAdapter.
     */
    private ListView showAreaView(List<Area> areas) {
        ListView list = (ListView) getLayoutInflater().inflate(
                R.layout.search_criteria_list, null);
        int width = mRes.getDimensionPixelOffset(R.dimen.cityListWidgetWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        list.setLayoutParams(params);

        AreaListAdapter adapter = new AreaListAdapter(areas);
        list.setAdapter(adapter);
        return list;
    }


    /**
     * Row highlighting depends on selected, which starts at 0, so the first area is highlighted
     * until the user picks another.
     */
    private class AreaListAdapter extends BaseAdapter {
        private List<Area> mLeftViewData;
        private int selected;


        public AreaListAdapter(List<Area> areas) {
            mLeftViewData = areas;
        }


        @Override
        public int getCount() {
            return mLeftViewData.size();
        }


        @Override
        public Object getItem(int position) {
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = null;
            if (convertView == null) {
                // Each row is a bare TextView tagged with itself, so view.getTag() in
                // itemClickListener returns the row's text view.
                text = getTextView();
                convertView = text;
                convertView.setTag(text);
            } else {
                text = (TextView) convertView.getTag();
            }
            text.setText(mLeftViewData.get(position).getName());
            if (selected == position) {
                text.setTextColor(mRes
                        .getColor(R.color.categoryTitleFontColor));
            } else {
                text.setTextColor(mRes.getColor(R.color.cityTitleFontColor));
            }
            return convertView;
        }


        private TextView getTextView() {
            TextView text = new TextView(SearchResultActivity.this);
            int height = mRes.getDimensionPixelOffset(R.dimen.sortHeight);
            AbsListView.LayoutParams params;
            params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, height);
            text.setLayoutParams(params);
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text.setTextSize(13);
            text.setTextColor(mRes.getColor(R.color.cityTitleFontColor));
            return text;
        }


        /**
         * Refreshes the list itself; the click listener also calls notifyDataSetChanged
         * afterwards.
         */
        public void setSelected(int selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }
    }


    /**
     * Unlike AreaListAdapter, setSelected here does not refresh, so the caller must call
     * notifyDataSetChanged, as itemClickListener does.
     */
    private class SortAdapter extends BaseAdapter {
        private List<String> contents;
        private int selected = 0;
        private Context ctx;


        public SortAdapter(Context context, List<String> contents) {
            this.contents = contents;
            this.ctx = context;
        }


        @Override
        public int getCount() {
            return contents.size();
        }


        @Override
        public Object getItem(int position) {
            return contents.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Every row has id 0; the click listener uses the position, not the id.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = null;
            if (convertView == null) {
                text = getTextView();
                convertView = text;
                convertView.setTag(text);
            } else {
                text = (TextView) convertView.getTag();
            }
            text.setText(contents.get(position));
            if (selected == position) {
                text.setTextColor(mRes
                        .getColor(R.color.categoryTitleFontColor));
            } else {
                text.setTextColor(mRes.getColor(R.color.cityTitleFontColor));
            }

            return convertView;
        }


        private TextView getTextView() {
            TextView text = new TextView(ctx);
            int height = mRes.getDimensionPixelOffset(R.dimen.sortHeight);
            AbsListView.LayoutParams params;
            params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, height);
            text.setLayoutParams(params);
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text.setTextSize(13);
            text.setTextColor(mRes.getColor(R.color.cityTitleFontColor));
            return text;
        }


        public void setSelected(int selected) {
            this.selected = selected;
        }
    }


    // 列表点击监听
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                                int position, long id) {
            String tag = (String) adapter.getTag();
            if (mCriteriaWindow != null && mCriteriaWindow.isShowing())
                mCriteriaWindow.dismiss();
            if (SORT.equals(tag)) {
                TextView item = (TextView) view.getTag();
                String text = item.getText().toString();
                mSearchCriterion.setText(text);
                SortAdapter sortAdapter = (SortAdapter) adapter.getAdapter();
                sortAdapter.setSelected(position);
                sortAdapter.notifyDataSetChanged();
                setSortValue(position);
            } else if (DISCOUNT.equals(tag)) {
                TextView item = (TextView) view.getTag();
                String text = item.getText().toString();
                mSearchCriterion.setText(text);
                SortAdapter sortAdapter = (SortAdapter) adapter.getAdapter();
                sortAdapter.setSelected(position);
                sortAdapter.notifyDataSetChanged();
                setDiscountValue(position);

            } else if (AREA.equals(tag)) {
                TextView item = (TextView) view.getTag();
                String text = item.getText().toString();
                mSearchCriterion.setText(text);
                AreaListAdapter areaAdapter = (AreaListAdapter) adapter
                        .getAdapter();
                areaAdapter.setSelected(position);
                areaAdapter.notifyDataSetChanged();
                // Picking an area clears the business area, so only the area filter is sent.
                mAreaId = mAreas.get(position).getId();
                mBusinessAreaId = "";

            } else if (KIND.equals(tag)) {
                TextView item = (TextView) view.getTag();
                String text = item.getText().toString();
                mSearchCriterion.setText(text);
                SortAdapter kindAdapter = (SortAdapter) adapter.getAdapter();
                kindAdapter.setSelected(position);
                kindAdapter.notifyDataSetChanged();
                // In RANK mode the kind name also replaces the header text, and the kind id comes
                // from the parallel mKinds array.
                mKeywordText.setText(text);
                mMainkind = mKinds[position];
            }

            // clearShopList must run first: it resets mPage to 1, so the paging check in
            // onPreExecute lets the request through.
            clearShopList();
            getShops();
        }
    };

    /**
     * Each scroll-triggered load requests the current mPage; GetShopsTask cancels it once
     * everything is loaded.
     */
    AutoLoadListener.AutoLoadCallBack autoLoadCallBack = new AutoLoadListener.AutoLoadCallBack() {
        @Override
        public void execute() {
            getShops();
        }

    };


    /**
     * 初始化“快速筛选”向上动画
     */
    private void initUpTAnim() {
        // Slides the bar up by barHeight over 500 ms. A TranslateAnimation moves only the drawing,
        // so onAnimationEnd clears it and sets a zero top margin to move the view itself;
        // otherwise the bar would snap back.
        int endY = 0 - mRes.getDimensionPixelOffset(R.dimen.barHeight);
        mUpTAnim = new TranslateAnimation(0, 0, 0, endY);
        mUpTAnim.setDuration(500);
        mUpTAnim.setInterpolator(new LinearInterpolator());
        // 设置动画监听
        mUpTAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                mSearchCriteria.clearAnimation();
                // 往上移动后定位搜索栏
                int width = mSearchCriteria.getWidth();
                int height = mSearchCriteria.getHeight();
                mSearchCriteria.layout(0, 0, width, height);// 定位搜索栏
                // 设置搜索栏顶边距
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchCriteria
                        .getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                mSearchCriteria.setLayoutParams(params);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * 初始化“快速筛选”向下动画
     */
    private void initDownTAnim() {
        // The reverse of initUpTAnim: slides down by barHeight, then fixes the view in place with
        // a top margin of barHeight.
        int endY = mRes.getDimensionPixelOffset(R.dimen.barHeight);
        mDownTAnim = new TranslateAnimation(0, 0, 0, endY);
        mDownTAnim.setDuration(500);
        mDownTAnim.setInterpolator(new LinearInterpolator());
        // 设置动画监听
        mDownTAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                mSearchCriteria.clearAnimation();
                // 向下移动后定位搜索栏
                int width = mSearchCriteria.getWidth();
                int height = mSearchCriteria.getHeight();
                int top = mRes.getDimensionPixelOffset(R.dimen.barHeight);
                mSearchCriteria.layout(0, top, width, top + height);// 定位搜索栏
                // 设置搜索栏顶边距
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSearchCriteria
                        .getLayoutParams();
                params.setMargins(0, top, 0, 0);
                mSearchCriteria.setLayoutParams(params);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    // 返回键直接结束页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key-down finishes the page through defaultFinish; every other key goes to the
        // superclass.
        boolean isDefaultFinishTriggered = true;
        int action = event.getAction();
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (action == KeyEvent.ACTION_DOWN)) {
            defaultFinish();
        } else {
            isDefaultFinishTriggered = super.onKeyDown(keyCode, event);
        }
        return isDefaultFinishTriggered;
    }


    /**
     * Reads the bundled area JSON as UTF-8 and joins lines without newlines. After a read error it
     * returns whatever was read so far, possibly "". Closing io in finally also releases the
     * reader that wraps it.
     */
    private String readAreasFromRaw() {
        StringBuffer sb = new StringBuffer();
        InputStream io = mRes.openRawResource(R.raw.city_areas);
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(io, "UTF-8"));
            sb = new StringBuffer();
            String json = null;
            while ((json = reader.readLine()) != null) {
                sb.append(json);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                io.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


    /**
     * Fetches the city's area JSON off the main thread behind a loading dialog. On success the
     * result is cached under the city's key; on an unsuccessful response or null, it falls back to
     * readAreaFromNative. Either way, the "all" entries are added and the area list view is built.
     */
    private class GetAreaTask extends AsyncTask<String, Void, String> {
        private LoadingDialog mDialog;


        @Override
        protected String doInBackground(String... params) {
            HttpService service = new HttpService(SearchResultActivity.this);
            String cityCode = params[0];
            String json = service.getCityArea(cityCode);

            return json;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            CityAreaBuilder builder = new CityAreaBuilder();
            if (result != null) {
                builder.build(result);
                mAreas = new ArrayList<Area>();
                if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    String fileName = String.format(AREA_FILE_NAME, mCitycode);
                    mPref.saveData(fileName, result);
                    mAreas.addAll(builder.getAreas());
                } else {
                    String json = readAreaFromNative();
                    builder.build(json);
                    mAreas.addAll(builder.getAreas());
                }

                for (Area area : mAreas) {
                    AreaOfStore as = new AreaOfStore();
                    as.setId("");
                    as.setName(mRes.getString(R.string.all));
                    area.getStores().add(0, as); // 为每个分类添加一个全部
                }
                mAreasList = showAreaView(mAreas);
                mAreasList.setTag(AREA);
                mAreasList.setOnItemClickListener(itemClickListener);
            } else {
                String json = readAreaFromNative();
                builder.build(json);
                mAreas = builder.getAreas();
                for (Area area : mAreas) {
                    AreaOfStore as = new AreaOfStore();
                    as.setId("");
                    as.setName(mRes.getString(R.string.all));
                    area.getStores().add(0, as); // 为每个分类添加一个全部
                }

                mAreasList = showAreaView(mAreas);
                mAreasList.setTag(AREA);
                mAreasList.setOnItemClickListener(itemClickListener);

            }
        }


        /**
         * Prefers the JSON cached in preferences and reads the bundled raw file only when no cache
         * exists.
         */
        private String readAreaFromNative() {
            String fileName = String.format(AREA_FILE_NAME, mCitycode);
            String file = (String) mPref.getData(fileName, "string");
            if (TextUtils.isEmpty(file)) {
                file = readAreasFromRaw();
            }
            return file;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new LoadingDialog(SearchResultActivity.this);
            mDialog.show();
        }

    }


    /**
     * These strings mirror the outer int source codes; RANK also sends "0", so it takes the same
     * request path as NORMAL.
     */
    private class GetShopsTask extends AsyncTask<String, Void, String> {
        public static final String NORMAL = "0";
        public static final String HOTEST = "1";
        public static final String LASTEST = "2";
        public static final String BEST = "3";
        private LoadingDialog mDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stops paging once every shop is loaded. For example, a fixed list with total 25
            // loads pages of 10, 10 and 5, leaving mNowShopNumber 25 and mPage 4, so the next
            // scroll cancels and toasts once. A cancelled task skips onPostExecute. On the first
            // page the check never applies because of mPage != 1.
            if (mNowShopNumber >= mShopTotalNumber
                    && mPage != 1) {
                cancel(true);
                if (mShowJustOnce) {
                    showLongToast(R.string.noMoreShops);
                    mShowJustOnce = false;
                }
            } else {
                mDialog = new LoadingDialog(SearchResultActivity.this);
                // A blocking dialog appears for the first page, or for a retry from the error page
                // while the network is up. Later pages show the list footer instead. onPostExecute
                // uses isShowing to decide whether to dismiss the dialog or hide the footer.
                if (mPage == 1 && !mErrorPage.isShown()) {
                    mDialog.show();
                } else if (mErrorPage.isShown() && isNetworkAvailable()) {
                    mDialog.show();
                } else if (mPage > 1
                        && mShopList.isShown()) {
                    mShopList.setFootViewVisibility(View.VISIBLE);
                }
            }
        }


        @Override
        protected String doInBackground(String... args) {
            String source = args[0];
            String json = null;
            if (LASTEST.equals(source)) {
                json = mHttpService.getLatestShops(args[1], args[2], args[3],
                        args[4], args[5]);
            } else if (HOTEST.equals(source)) {
                json = mHttpService.getRecShopList(args[1], args[2], args[3],
                        args[4], args[5]);
            } else if (BEST.equals(source)) {
                json = mHttpService.getBestCouponList(args[1], args[2],
                        args[3], args[4], args[5]);
            } else {
                // Missing intent extras arrive as null, so they are replaced with "" before they
                // reach the request.
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        args[i] = "";
                    }
                }

                String key = args[1];
                String longitude = args[2];
                String latitude = args[3];
                String range = args[4];
                String cityCode = args[5];
                String area = args[6];
                String storearea = args[7];
                String maintype = args[8];
                String flag = args[9];
                String order = args[10];
                String page = args[11];

                json = mHttpService.getShops(key, longitude, latitude, range,
                        cityCode, area, storearea, maintype, flag, order, page);
            }
            return json;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            } else {
                mShopList.setFootViewVisibility(View.GONE);
            }
            // With no response, shops already on screen stay and a toast is shown; with none
            // loaded, the error page replaces the list.
            if (result == null) {
                if (mShops.size() > 0) {
                    showShortToast(R.string.netError);
                } else {
                    mShopList.setVisibility(View.GONE);
                    mErrorPage.setVisibility(View.VISIBLE);
                }
            } else {
                ShopListBuilder builder = new ShopListBuilder();
                builder.build(result);
                if (builder.getRetcode() == BaseBuilder.INVOKE_SUCCESS) {
                    if (isKeySearch)
                        isKeySearch = false;

                    mShopTotalNumber = builder.getShopTotalNumber();
                    // A total of 0 shows the empty view and clears any previous results.
                    if (mShopTotalNumber == 0) {
                        // 空搜索
                        mEmptyView.setVisibility(View.VISIBLE);
                        mShopList.setVisibility(View.GONE);
                        mErrorPage.setVisibility(View.GONE);
                        // 清空上次的商家列表
                        clearShopList();

                    } else {
                        mShopList.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        mErrorPage.setVisibility(View.GONE);
                        // Pages are appended, and mPage advances only here, so a failed request is
                        // retried for the same page.
                        mShops.addAll(builder.getShops());
                        mNowShopNumber = mShops.size();
                        mPage++;
                        mShopAdapter.notifyDataSetChanged();
                    }

                } else {// 获取服务器错误
                    mErrorPage.setVisibility(View.VISIBLE);
                    mShopList.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                }

            }
        }

    }


    // 设置排序值
    private void setSortValue(int position) {
        // Looks up the value through mSorts because initSearchCriteria may have reordered it; for
        // example, position 0 of [3,1,2,4] gives sort 3.
        mSort = mSorts.get(position).sortValue;
    }


    // 设置折扣值
    private void setDiscountValue(int position) {
        // Maps discount rows 0 to 3 to flags 1 to 4; any other position leaves mDiscount
        // unchanged.
        switch (position) {
            case 0:
                mDiscount = DEFAULT_SORT;
                break;
            case 1:
                mDiscount = 2;
                break;
            case 2:
                mDiscount = 3;
                break;
            case 3:
                mDiscount = 4;
                break;
            default:
                break;
        }
    }


    /**
     * 判断城市区域信息是否过期
     *
     * @return
     */
    private boolean isOutofdate() {
        // Treats "last_login_time" as epoch milliseconds. For example, 31 days ago gives 2,678,400
        // seconds, which is more than 2,592,000, so the cache is stale. An empty value counts as
        // fresh, and a non-numeric value makes Long.parseLong throw.
        boolean outofdate = false;
        String lastLoginTimeStr = (String) mPref.getData(
                "last_login_time", "string");
        if (!TextUtils.isEmpty(lastLoginTimeStr)) {
            long lastLoginTime = Long.parseLong(lastLoginTimeStr);
            // 当前时间
            long nowTime = System.currentTimeMillis();
            long seconds = (nowTime - lastLoginTime) / 1000;
            if (seconds > MONTH) {
                outofdate = true;
            }
        }
        return outofdate;
    }


    /**
     * Resets paging so the next getShops fetches page 1. mShopTotalNumber is kept, but the mPage
     * != 1 check in onPreExecute makes that harmless for the first page.
     */
    private void clearShopList() {
        mShops.clear();
        mPage = 1;
        mNowShopNumber = 0;
        mShowJustOnce = true;
        mShopAdapter.notifyDataSetChanged();
    }


    /**
     * 内部分类信息
     *
     */
    public class Sort {
        /**
         * Display label and the order value sent to the server.
         */
        String sortText;
        int sortValue;
    }


    /**
     * listview 中条目处理
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // With the header attached, list positions are shifted by one. For example, tapping
        // position 3 opens mShops.get(2), while position 0 swaps the list for the search layout
        // and raises the keyboard.
        if (mShopList.getHeaderViewsCount() > 0) {
            if (position != 0) {
                Shop shop = mShops.get(position - 1);
                new GetShopTask(SearchResultActivity.this).execute(Integer.valueOf(shop.getId()));
            } else {
                mShopList.setVisibility(View.GONE);
                mSearchLayout.setVisibility(View.VISIBLE);
                mSearchView.setEditState();
                mSearchView.requestEditFocus();
                showSoftInput();
            }
        } else {
            Shop shop = mShops.get(position);
            new GetShopTask(SearchResultActivity.this).execute(Integer.valueOf(shop.getId()));
        }

    }


    /**
     * Shows the shared mSearchKeywords list directly, so edits to it appear after the next
     * refresh.
     */
    private class HistoryWordsAdapter extends BaseAdapter {
        private List<String> contents;


        public HistoryWordsAdapter(List<String> contents) {
            this.contents = contents;
        }


        @Override
        public int getCount() {
            return contents.size();
        }


        @Override
        public Object getItem(int position) {
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.history_words_item, null);
                text = (TextView) convertView.findViewById(R.id.historyWords);
                convertView.setTag(text);
            } else {
                text = (TextView) convertView.getTag();
            }
            text.setText(contents.get(position));
            return convertView;
        }
    }


    // 搜索实现监听器
    private GoSearchView.onSearchListener searchListener = new GoSearchView.onSearchListener() {

        // Updates the header keyword. When the search layout was covering the list, it switches
        // back and reloads from page 1 as a keyword search.
        @Override
        public void onSearch(String keyword) {
            mKeyword = keyword;
            mKeywordText.setText(mKeyword);// 设置新的关键字
            mShopAdapter.notifyDataSetChanged();
            // 搜索后从搜索框返回列表
            if (!mShopList.isShown()) {
                mShopList.setVisibility(View.VISIBLE);
                mSearchLayout.setVisibility(View.GONE);
                clearShopList();
                isKeySearch = true;
                getShops();
            }

            // 处理关键字队列
            if (mSearchKeywords.size() == KEYWORDS_NUMBER) {
                mSearchKeywords.remove(0); // 删除首个
            }
            if (!isRepeated(keyword)) {
                mSearchKeywords.add(keyword);
            }
            saveKeywordsToPreference(mSearchKeywords);
        }

    };


    /**
     * 初始化搜索区域
     */
    private void initSearchWidget() {
        // Loads saved history into mSearchKeywords before the adapter is attached, so the history
        // list starts filled.
        mSearchLayout = (LinearLayout) findViewById(R.id.searchResultSearchLayout);
        mSearchView = (GoSearchView) findViewById(R.id.goSearchResultSearchView);
        mSearchView.setSearchListener(searchListener);
        // 关键字按下返回键先隐藏搜索页面
        mSearchView.setKeyEventPreImeHandler(this);
        mSearchHistoryList = (ListView) findViewById(R.id.searchResultHistoryList);
        List<String> keywords = getKeywordsFromPreference();

        if (keywords.size() > 0) {
            mSearchKeywords.addAll(keywords);
        }
        mWordsAdapter = new HistoryWordsAdapter(mSearchKeywords);
        mSearchHistoryList.setAdapter(mWordsAdapter);
        // Picking a history entry runs a keyword search from page 1 and returns to the list.
        mSearchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mSearchLayout.isShown()) {
                    mSearchLayout.setVisibility(View.GONE);
                    mShopList.setVisibility(View.VISIBLE);
                }
                mKeyword = mSearchKeywords.get(position);
                mKeywordText.setText(mKeyword);// 设置新的关键字
                mShopAdapter.notifyDataSetChanged();
                clearShopList();
                isKeySearch = true;
                getShops();
            }
        });
    }


    /**
     * 获得首选项中保存的关键字信息 如果没有则返回空的集合
     *
     * @return
     */
    private List<String> getKeywordsFromPreference() {
        // Splits the saved string on "&"; split drops trailing empty strings. With nothing saved,
        // an empty list is returned.
        List<String> wordsList = new ArrayList<String>();
        String keywords = (String) mPref.getData("searchkeys", "string");
        if (!TextUtils.isEmpty(keywords)) {
            String[] wordsArray = keywords.split(SEPARATOR);
            for (String word : wordsArray) {
                wordsList.add(word);
            }
            return wordsList;
        }
        return wordsList;
    }


    /**
     * 是否已经有同样的关键字
     *
     * @param keyword
     * @return
     */
    private boolean isRepeated(String keyword) {
        // An exact, case-sensitive match against every saved keyword.
        boolean isRepeated = false;
        for (String word : mSearchKeywords) {
            if (word.equals(keyword)) {
                isRepeated = true;
            }
        }
        return isRepeated;
    }


    /**
     * 保存搜索关键字
     */
    private void saveKeywordsToPreference(List<String> keywords) {
        // Joins with "&" and removes the trailing separator. The only caller always passes at
        // least one entry; an empty list would make deleteCharAt(-1) throw.
        StringBuilder sb = new StringBuilder();
        for (String keyword : keywords) {
            sb.append(keyword + SEPARATOR);
        }
        sb.deleteCharAt(sb.length() - 1); // 除去最后一个分隔符
        mPref.saveData("searchkeys", sb.toString());
    }


    /**
     * 打开软键盘
     */
    private void showSoftInput() {
        // Requests the keyboard for the search field after onItemClick gives it focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchView.getEditText(),
                InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * 隐藏软键盘
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so the back handler calls this only after
        // isSoftInputActive reports the field active.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * 软键盘是否打开
     *
     * @return
     */
    private boolean isSoftInputActive() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return imm.isActive(mSearchView.getEditText());
    }


    /**
     * 显示排序帮助信息
     */
    private void showSortHelp() {
        // Places the help image at the top right, offset by the sortHelper margins.
        HelperDialog dialog = new HelperDialog(this, R.drawable.intro_sort);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = mRes.getDimensionPixelOffset(R.dimen.sortHelperMarginRight);
        params.y = mRes.getDimensionPixelOffset(R.dimen.sortHelperMarginTop);
        window.setAttributes(params);
        dialog.show();
    }

    // 输入法处理返回键前先隐藏搜索页面并重置搜索栏
    @Override
    public void preIme() {
        if (mSearchLayout.isShown()) {
            mSearchLayout.setVisibility(View.GONE);
            mShopList.setVisibility(View.VISIBLE);
        }
        mSearchView.clear();
        mSearchView.setResetState();

    }
}
