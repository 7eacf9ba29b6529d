// Stand-in for the support library's AppCompatActivity: a plain framework Activity whose support
// action bar calls hand on to the framework's own action bar (setActionBar / getActionBar).
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    private android.app.ActionBar iFrameworkActionBar;
    private ActionBar iSupportActionBar;

    /**
     * Makes the toolbar this activity's action bar; the theme must have no window action bar.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * The action bar in use (the toolbar's or the window's), or null when there is none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) return null;
        if (actionBar != iFrameworkActionBar) {
            iFrameworkActionBar = actionBar;
            iSupportActionBar = new ActionBar(actionBar);
        }
        return iSupportActionBar;
    }
}
