/*
 * Stand-in for com.arlib.floatingsearchview.FloatingSearchView, in the modified form the app was
 * built with (a text menu beside the query; the served 2.1.1 lacks getTextMenu and
 * setOnTextMenuClickListener). A small working search bar: a text field whose IME search action
 * reports onSearchAction, a progress indicator, the text menu, an overflow menu inflated from the
 * menu resource given by the floatingSearch_menu attribute, and a suggestion list, shown while the
 * bar has focus, whose rows report onSuggestionClicked.
 */
package com.arlib.floatingsearchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import io.github.pritavio.magnetsearchpro.R;

import java.util.Collections;
import java.util.List;

public class FloatingSearchView extends FrameLayout {

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onFocusCleared();
    }

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnMenuItemClickListener {
        void onActionMenuItemSelected(MenuItem item);
    }

    private final EditText mSearchInput;
    private final ProgressBar mProgress;
    private final TextView mTextMenu;
    private final LinearLayout mSuggestions;

    private OnSearchListener mSearchListener;
    private OnFocusChangeListener mFocusChangeListener;
    private OnQueryChangeListener mQueryListener;
    private OnMenuItemClickListener mMenuItemListener;

    private boolean mIsFocused;
    private boolean mSkipTextChangeEvent;
    private String mOldQuery = "";

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingSearchView);
        final int menuId = a.getResourceId(R.styleable.FloatingSearchView_floatingSearch_menu, 0);
        a.recycle();

        // Takes the focus the text field gives up, so clearing it does not hand it straight back.
        setFocusable(true);
        setFocusableInTouchMode(true);

        LinearLayout bar = new LinearLayout(context);
        mSearchInput = new EditText(context);
        mSearchInput.setSingleLine(true);
        mSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(mSearchInput, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        bar.addView(mProgress);
        mTextMenu = new TextView(context);
        bar.addView(mTextMenu);
        final ImageView overflow = new ImageView(context);
        overflow.setImageResource(R.drawable.abc_ic_menu_overflow_material);
        bar.addView(overflow);

        mSuggestions = new LinearLayout(context);
        mSuggestions.setOrientation(LinearLayout.VERTICAL);
        mSuggestions.setVisibility(GONE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(mSuggestions);
        addView(root);

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                if (!mSkipTextChangeEvent && mQueryListener != null && !query.equals(mOldQuery)) {
                    mQueryListener.onSearchTextChanged(mOldQuery, query);
                }
                mOldQuery = query;
            }
        });
        mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (mSearchListener != null) {
                mSearchListener.onSearchAction(getQuery());
            }
            setSearchFocused(false);
            return true;
        });
        mSearchInput.setOnFocusChangeListener((v, hasFocus) -> setFocusedInternal(hasFocus));

        // Shows every item of the menu resource in a popup, where the library places items marked
        // to show as actions in the bar and only the rest under the overflow icon.
        overflow.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(getContext(), overflow);
            if (menuId != 0) {
                popup.inflate(menuId);
            }
            popup.setOnMenuItemClickListener(item -> {
                if (mMenuItemListener != null) {
                    mMenuItemListener.onActionMenuItemSelected(item);
                }
                return true;
            });
            popup.show();
        });
    }

    private String getQuery() {
        return mSearchInput.getText().toString();
    }

    private void setFocusedInternal(boolean focused) {
        if (mIsFocused == focused) {
            return;
        }
        mIsFocused = focused;
        mSuggestions.setVisibility(focused ? VISIBLE : GONE);
        if (mFocusChangeListener != null) {
            if (focused) {
                mFocusChangeListener.onFocus();
            } else {
                mFocusChangeListener.onFocusCleared();
            }
        }
    }

    public void setSearchFocused(boolean focused) {
        if (focused) {
            mSearchInput.requestFocus();
        } else {
            requestFocus();
        }
        setFocusedInternal(focused);
    }

    /**
     * Sets the query without reporting it to the OnQueryChangeListener.
     */
    public void setSearchText(CharSequence text) {
        mSkipTextChangeEvent = true;
        mSearchInput.setText(text);
        mSkipTextChangeEvent = false;
    }

    public void showProgress() {
        mProgress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(GONE);
    }

    /**
     * Builds one plain TextView per suggestion from getBody, with no icons, animation or bind
     * callback, where the library fills a RecyclerView through its adapter.
     */
    public void swapSuggestions(List<? extends SearchSuggestion> suggestions) {
        mSuggestions.removeAllViews();
        for (final SearchSuggestion suggestion : suggestions) {
            TextView row = new TextView(getContext());
            row.setText(suggestion.getBody());
            row.setOnClickListener(v -> {
                if (mSearchListener != null) {
                    mSearchListener.onSuggestionClicked(suggestion);
                }
                setSearchFocused(false);
            });
            mSuggestions.addView(row);
        }
    }

    public void clearSuggestions() {
        swapSuggestions(Collections.<SearchSuggestion>emptyList());
    }

    public TextView getTextMenu() {
        return mTextMenu;
    }

    public void setOnTextMenuClickListener(View.OnClickListener listener) {
        mTextMenu.setOnClickListener(listener);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        mSearchListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mFocusChangeListener = listener;
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        mQueryListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemListener = listener;
    }
}
