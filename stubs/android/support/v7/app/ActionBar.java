// Stand-in for the support library's ActionBar: wraps the framework's android.app.ActionBar and
// hands each call on to it.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar iActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        iActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        iActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        iActionBar.setHomeButtonEnabled(enabled);
    }
}
