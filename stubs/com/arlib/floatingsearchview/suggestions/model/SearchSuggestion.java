/*
 * Stand-in for com.arlib.floatingsearchview.suggestions.model.SearchSuggestion of the modified
 * FloatingSearchView library the app was built with (the served 2.1.1 lacks members the app calls):
 * one suggestion row, shown by its body text.
 */
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {

    String getBody();
}
