// Stand-in for the maker's MVP library, written from the app's calls: the retry button's listener.
package com.brivitor.library.loading.callback;

import android.view.View;

public interface OnRetryClickListener {
    void onRetry(View view);
}
