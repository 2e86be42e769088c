/*
 * Search bar with two states: RESET shows a narrow line with an icon-styled hint, and EDIT widens
 * the line and shows a search button. The focus listener, the text watcher and the BACK-key
 * handler move the bar between states, and each change notifies the optional stateChangeListener.
 * A keyword is trimmed and, if not empty, passed to the search listener from either the keyboard's
 * search action or the button; an empty keyword shows a toast instead.
 */
package com.android.torrania.zhekou.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrania.android.zhezhewang.activity.R;

/*
 * 前段搜索页面View
 */
public class GoSearchView extends RelativeLayout {
    /**
     * Values of mState: RESET hides mGoSearch and narrows mLine, EDIT shows mGoSearch and widens
     * mLine.
     */
    public static final int RESET = 1;
    public static final int EDIT = 2;

    private int mState;

    private Context mContext;
    private String mHint;

    private EditText mKeyword;
    private View mLine;
    private ImageView mGoSearch;

    private Resources mRes;

    private onSearchListener searchListener;
    private onKeyEventPreImeHandler keyEventPreImeHandler;
    private onStateChangeListener stateChangeListener;

    private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus collapses the bar only if the field is empty, so a field that was never
            // typed in goes back to RESET and a typed keyword keeps the bar in EDIT.
            if (v instanceof EditText && !hasFocus) {
                if (mKeyword.getText().length() == 0) {
                    setResetState();
                }
            } else if (v instanceof EditText && hasFocus && mState == RESET) {
                // Focus in RESET starts a new keyword from a cleared field. A keyword typed and
                // refocused while still in EDIT keeps its text.
                setEditState();
            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing, or setText, while in RESET switches to EDIT, keeping the text.
            if (mState == RESET) {
                showEditState();
            }

        }
    };

    public GoSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the hint from XML attributes; it does so before init, which
        // builds the hint.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SearchView, 0, 0);

        // The finally block recycles the TypedArray even if reading the attribute throws.
        try {
            mHint = a.getString(R.styleable.SearchView_hint);
        } finally {
            a.recycle();
        }
        init(context);
    }

    public GoSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GoSearchView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    private void init(Context context) {
        this.mContext = context;
        mRes = mContext.getResources();
        View view = null;
        LayoutInflater myInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added as this layout's single child, so the ids below
        // are looked up in that child.
        view = myInflater.inflate(R.layout.go_search_widget, null);
        addView(view);
        mKeyword = (EditText) view.findViewById(R.id.searchWidgets);
        mLine = view.findViewById(R.id.goSearchLine);
        mGoSearch = (ImageView) view.findViewById(R.id.searchKeywordBt);

        // Starts in RESET without calling setResetState, so the button and line keep their layout
        // values until the first state change.
        mState = RESET;
        SpannableString picHint = setPicHint(mHint,
                mRes.getDrawable(R.drawable.icon_search));
        mKeyword.setHint(picHint);
        mKeyword.setOnFocusChangeListener(focusChangeListener);
        mKeyword.addTextChangedListener(textWatcher);
        // Returns true only when the search is dispatched; an empty keyword shows a toast and
        // returns false so default editor handling continues.
        mKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // trim makes a keyword of spaces count as empty.
                    String keyword = mKeyword.getText().toString().trim();
                    if (TextUtils.isEmpty(keyword)) {
                        Toast.makeText(mContext, R.string.inputKeyword,
                                Toast.LENGTH_SHORT).show();
                    } else if (searchListener != null) {
                        searchListener.onSearch(keyword);
                        return true;
                    }
                }
                return false;
            }
        });
        mGoSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same trimmed, non-empty check as the keyboard search action.
                String keyword = mKeyword.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    Toast.makeText(mContext, R.string.inputKeyword,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (searchListener != null) {
                        searchListener.onSearch(keyword);
                    }
                }
            }
        });
    }

    public void setSearchListener(onSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    private SpannableString setPicHint(String hint, Drawable icon) {
        // An ImageSpan draws nothing without bounds, so they are set to the icon's intrinsic size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        String c = "[smile]";
        SpannableString stringSpan = new SpannableString(c + " " + hint);
        ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        // The span covers exactly the characters of c, so the icon is drawn there and the hint
        // text follows after one space.
        stringSpan.setSpan(span, 0, c.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return stringSpan;
    }

    /**
     * 输入状态
     */
    public void setEditState() {
        // A new keyword starts from a cleared field. showEditState sets mState to EDIT before the
        // setText, so the text watcher does not switch again.
        showEditState();
        mKeyword.setText("");
    }

    private void showEditState() {
        // mState is set first, before the listener runs and before setEditState clears the text.
        mState = EDIT;
        if (stateChangeListener != null) {
            stateChangeListener.edit();
        }
        mGoSearch.setVisibility(View.VISIBLE);
        // Changes the line's width and writes the params back so the layout is redone; EDIT uses
        // searchEditTextWidth.
        LayoutParams params = (LayoutParams) mLine.getLayoutParams();
        int normalWidth = getResources().getDimensionPixelOffset(
                R.dimen.searchEditTextWidth);
        params.width = normalWidth;
        mLine.setLayoutParams(params);
    }

    /**
     * 重制状态
     */
    public void setResetState() {
        // Mirror of showEditState: hides the button and sets the line to cityListWidgetWidth.
        mState = RESET;
        if (stateChangeListener != null) {
            stateChangeListener.reset();
        }
        mGoSearch.setVisibility(View.GONE);
        LayoutParams params = (LayoutParams) mLine.getLayoutParams();
        int smallWidth = getResources().getDimensionPixelOffset(
                R.dimen.cityListWidgetWidth);
        params.width = smallWidth;
        mLine.setLayoutParams(params);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mContext == null) {
            return super.dispatchKeyEventPreIme(event);
        }
        // BACK is intercepted only in EDIT while the input method is active; otherwise normal
        // dispatch runs.
        if (mState == EDIT) {
            InputMethodManager im = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im.isActive()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // clearFocus runs before the text is cleared, so the focus listener sees the
                    // old text: an empty field resets here, and a typed keyword stays in EDIT with
                    // its text then cleared.
                    mKeyword.clearFocus();
                    mKeyword.setText("");
                    im.hideSoftInputFromWindow(mKeyword.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    if (keyEventPreImeHandler != null) {
                        keyEventPreImeHandler.preIme();
                    }
                    // Returning true consumes BACK so neither the input method nor the activity
                    // also handles it.
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setKeyEventPreImeHandler(
            onKeyEventPreImeHandler keyEventPreImeHandler) {
        this.keyEventPreImeHandler = keyEventPreImeHandler;
    }

    public void setStateChangeListener(onStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        // Changes only the field: no listener call, and no visibility or width change.
        this.mState = state;
    }

    public void clear() {
        mKeyword.setText("");
    }

    public void setText(String text) {
        // In RESET this moves the bar to EDIT through the text watcher, keeping the text.
        mKeyword.setText(text);
    }

    public void requestEditFocus() {
        mKeyword.requestFocus();
    }

    public EditText getEditText() {
        return mKeyword;
    }

    /**
     * 关键字搜索监听器
     */
    public interface onSearchListener {
        public void onSearch(String keyword);
    }

    /**
     * dispatchKeyEventPreIme事件监听器
     */
    public interface onKeyEventPreImeHandler {
        public void preIme();
    }

    /**
     * 状态改变监听器
     */
    public interface onStateChangeListener {
        public void edit();

        public void reset();
    }

}
