/*
 * Wraps an EditText for remote-control use. On a TV the soft keyboard does not open just because
 * the field gains focus; on other devices it does. Select keys, clicks and touch releases all call
 * showKeyboardSoon, which posts the keyboard Runnable, and that Runnable keeps calling
 * showKeyboardNow while keyboardPending stays true. Losing focus, Back/Escape and detaching cancel
 * the request, and on TV they also end editing so the D-pad moves focus again. Up/Down moves
 * between the username, password and login views by id, in dispatchKeyEvent, onKeyDown and
 * focusSearch alike.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.milerix.ultra.R;

import java.lang.reflect.Method;

/** EditText robusto para TV: abre teclado com OK, liberta setas e evita dupla abertura. */
public class DravebexRemoteEditText extends EditText {

    /**
     * These are login-layout ids, and the fixed username, password, login chain applies only when
     * this view carries one of them.
     */
    private static final int ID_ED_USERNAME = R.id.ed_username;
    private static final int ID_ED_PASSWORD = R.id.ed_password;
    private static final int ID_BTN_LOGIN = R.id.btn_login;

    /**
     * television is decided once, at construction. editing is the TV-only mode in which Left/Right
     * stay inside the text. keyboardPending and keyboardAttempts drive the retry Runnable.
     */
    private boolean television;
    private boolean editing;
    private boolean keyboardPending;
    private int keyboardAttempts;

    /**
     * A failed attempt reposts this Runnable after 120 ms. keyboardAttempts starts at 0 and is
     * pre-incremented, so the first two failures retry and the third gives up, for three calls in
     * total. On TV, without window focus, it returns and leaves keyboardPending set, so
     * onWindowFocusChanged can repost it later.
     */
    private final Runnable keyboard = new Runnable() {
        @Override
        public void run() {
            if (!keyboardPending) return;
            if (television && !hasWindowFocus()) return;
            if (showKeyboardNow()) {
                keyboardPending = false;
            } else if (keyboardPending && ++keyboardAttempts < 3) {
                postDelayed(this, 120L);
            } else {
                keyboardPending = false;
            }
        }
    };

    public DravebexRemoteEditText(Context context) {
        super(context);
        configureForKeyboard();
    }

    public DravebexRemoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureForKeyboard();
    }

    public DravebexRemoteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureForKeyboard();
    }

    private void configureForKeyboard() {
        television = isTelevision(getContext());
        setFocusable(true);
        setFocusableInTouchMode(true);
        setCursorVisible(true);
        // On TV, gaining focus alone does not raise the keyboard. Focus-triggered input is
        // switched on only inside showKeyboardNow.
        softInputOnFocus(!television);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On TV, losing focus ends editing and turns focus-triggered input back off, so
                // the next visit does not reopen the keyboard. On other devices, gaining focus
                // requests the keyboard.
                if (television) {
                    if (!hasFocus) {
                        cancelKeyboardRequest();
                        editing = false;
                        softInputOnFocus(false);
                        hideKeyboard();
                    }
                } else if (hasFocus) {
                    showKeyboardSoon();
                }
            }
        });
    }

    /**
     * The device counts as a TV if the UI mode says so, if it has the leanback or television
     * feature, or if it has no touchscreen. Only a touchscreen device with neither feature is
     * treated as non-TV.
     */
    private static boolean isTelevision(Context context) {
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        PackageManager packageManager = context.getPackageManager();
        return !(!packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                && !packageManager.hasSystemFeature("android.hardware.type.television")
                && packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
    }

    /**
     * From API 21 the public setter is used. Below that, and only on TV, the setter is found by
     * reflection and any failure is ignored.
     */
    private void softInputOnFocus(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(enabled);
        } else if (television) {
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.invoke(this, enabled);
            } catch (Exception ignored) {
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private boolean focusById(int id) {
        View target = findFocusableById(id);
        return target != null && target.requestFocus();
    }

    private View findFocusableById(int id) {
        View root = getRootView();
        return root == null ? null : root.findViewById(id);
    }

    private void cancelKeyboardRequest() {
        keyboardPending = false;
        removeCallbacks(keyboard);
    }

    /**
     * Each call restarts the sequence: it removes any earlier posting, resets the attempt count,
     * and runs the first try 80 ms later. On TV this is also what enters editing mode.
     */
    private void showKeyboardSoon() {
        if (television) editing = true;
        removeCallbacks(keyboard);
        keyboardPending = true;
        keyboardAttempts = 0;
        postDelayed(keyboard, 80L);
    }

    private boolean showKeyboardNow() {
        // On TV the keyboard opens only in editing mode, while this view is focused, shown and in
        // a focused window. Returning false lets the Runnable try again.
        if (television && (!editing || !isFocused() || !hasWindowFocus() || !isShown())) return false;
        softInputOnFocus(true);
        requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return false;
        // restartInput runs when the input method is not active for this view. The TV path then
        // passes no flags, rather than SHOW_IMPLICIT.
        if (television && !manager.isActive(this)) manager.restartInput(this);
        return manager.showSoftInput(this, television ? 0
                : InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        showKeyboardSoon();
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event != null && event.getAction() == MotionEvent.ACTION_UP) showKeyboardSoon();
        return handled;
    }

    private static boolean selectKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * On TV, Up/Down always try to move focus, while Left/Right do so only outside editing, so
     * during typing they move the cursor. False means there is no other target, so the key goes on
     * to the normal handling.
     */
    private boolean moveWithRemote(int keyCode) {
        if (!television) return false;
        int direction = 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) direction = View.FOCUS_UP;
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) direction = View.FOCUS_DOWN;
        else if (!editing && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) direction = View.FOCUS_LEFT;
        else if (!editing && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) direction = View.FOCUS_RIGHT;
        if (direction == 0) return false;
        View next = focusSearch(direction);
        return next != null && next != this && next.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            int keyCode = event.getKeyCode();
            // On TV the release of a select key is consumed, because its press was already handled
            // below.
            if (television && selectKey(keyCode) && event.getAction() == KeyEvent.ACTION_UP) return true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (moveWithRemote(keyCode)) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int id = getId();
                    if (id == ID_ED_USERNAME && focusById(ID_ED_PASSWORD)) return true;
                    if (id == ID_ED_PASSWORD && focusById(ID_BTN_LOGIN)) return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (getId() == ID_ED_PASSWORD && focusById(ID_ED_USERNAME)) return true;
                } else if (selectKey(keyCode)) {
                    // Holding a select key repeats ACTION_DOWN. On TV only the first press (repeat
                    // count 0) schedules the keyboard, but every press is consumed.
                    if (event.getRepeatCount() == 0 || !television) showKeyboardSoon();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public View focusSearch(int direction) {
        // On TV, nextFocus ids set in the layout take priority, but only when that view is shown
        // and focusable. After that comes the login chain, then the framework search.
        if (television) {
            int nextId = -1;
            if (direction == View.FOCUS_UP) nextId = getNextFocusUpId();
            else if (direction == View.FOCUS_DOWN) nextId = getNextFocusDownId();
            else if (direction == View.FOCUS_LEFT) nextId = getNextFocusLeftId();
            else if (direction == View.FOCUS_RIGHT) nextId = getNextFocusRightId();
            // An unset nextFocus id is negative, and the > 0 test filters it out.
            View next = nextId > 0 ? findFocusableById(nextId) : null;
            if (next != null && next.isShown() && next.isFocusable()) return next;
        }
        if (direction == View.FOCUS_DOWN) {
            int id = getId();
            if (id == ID_ED_USERNAME) {
                View password = findFocusableById(ID_ED_PASSWORD);
                if (password != null) return password;
            }
            if (id == ID_ED_PASSWORD) {
                View login = findFocusableById(ID_BTN_LOGIN);
                if (login != null) return login;
            }
        } else if (direction == View.FOCUS_UP && getId() == ID_ED_PASSWORD) {
            View username = findFocusableById(ID_ED_USERNAME);
            if (username != null) return username;
        }
        return super.focusSearch(direction);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This repeats the dispatchKeyEvent rules for keys that reach onKeyDown. If event is null,
        // a select key always requests the keyboard.
        if (moveWithRemote(keyCode)) return true;
        if (selectKey(keyCode)) {
            if (event == null || event.getRepeatCount() == 0 || !television) showKeyboardSoon();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int id = getId();
            if (id == ID_ED_USERNAME && focusById(ID_ED_PASSWORD)) return true;
            if (id == ID_ED_PASSWORD && focusById(ID_BTN_LOGIN)) return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && getId() == ID_ED_PASSWORD && focusById(ID_ED_USERNAME)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // On TV, releasing Back/Escape leaves editing mode before the input method gets the key.
        // The key is still passed to super, so normal Back handling goes on.
        if (television && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event != null && event.getAction() == KeyEvent.ACTION_UP) {
            editing = false;
            cancelKeyboardRequest();
            softInputOnFocus(false);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus only removes the posted Runnable and keeps keyboardPending. When
        // focus returns to this still-focused field, the request is reposted after 80 ms.
        if (television && keyboardPending) {
            removeCallbacks(keyboard);
            if (hasWindowFocus && isFocused()) postDelayed(keyboard, 80L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback keeps the Runnable from running after the view has left its
        // window.
        cancelKeyboardRequest();
        super.onDetachedFromWindow();
    }
}
