/*
 * Wraps one string as a search suggestion that can travel through a Parcel; getBody returns the
 * string, and the parcelled form holds only that string.
 */
package io.github.pritavio.magnetsearch.model;

import android.os.Parcel;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

/**
 * 搜索建议
 */
public class StringSuggestion implements SearchSuggestion {
    private String mString;

    public StringSuggestion(String str) {
        mString = str;
    }

    @Override
    public String getBody() {
        return mString;
    }

    /**
     * Rebuilds through the Parcel constructor, which reads one string to match the single
     * writeString in writeToParcel; both must keep the same fields in the same order.
     */
    public static final Creator<StringSuggestion> CREATOR = new Creator<StringSuggestion>() {
        @Override
        public StringSuggestion createFromParcel(Parcel parcel) {
            return new StringSuggestion(parcel);
        }

        @Override
        public StringSuggestion[] newArray(int i) {
            return new StringSuggestion[i];
        }
    };

    public StringSuggestion(Parcel source) {
        this.mString = source.readString();
    }

    @Override
    public int describeContents() {
      // 0, as the parcel holds no file descriptors.
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mString);

    }

}
