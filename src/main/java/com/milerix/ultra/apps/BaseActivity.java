package com.milerix.ultra.apps;

import androidx.fragment.app.FragmentActivity;

import io.realm.Realm;

/**
 * Base of the catalogue screens: it loads the chosen playlist into the catalogue and reports the
 * result through doNextTask(boolean).
 */
public class BaseActivity extends FragmentActivity {
    public boolean is_stop;
    public String user;
    public String password;
    public String user_id;
    public Realm realm;

    public void doNextTask(boolean success) {
        dravebexOpenOriginal_doNextTask(success);
    }

    public void dravebexOpenOriginal_doNextTask(boolean success) {
    }
}
