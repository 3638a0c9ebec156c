package com.talvovo.microphone.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the Locale plug-in edit activities. As the host expects, leaving (back) saves; the
 * "cancel" menu item leaves without saving.
 */
public abstract class PluginAbstractActivity extends Activity {

    private boolean mIsCanceled = false;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(android.R.string.cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        mIsCanceled = true;
        finish();
        return true;
    }

    /**
     * @return true when the user leaves without saving.
     */
    protected boolean isCanceled() {
        return mIsCanceled;
    }
}
