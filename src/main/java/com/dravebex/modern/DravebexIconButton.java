/*
 * Circular button of at least 48dp that shows no text and draws a white icon centred over an oval
 * background whose colour follows the enabled, focused and pressed states. The icon is loaded as a
 * drawable resource by name; if there is none, LocalIcon draws a built-in shape for that name on a
 * 24-unit grid. The label serves as content description and, where supported, tooltip.
 */
package com.dravebex.modern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;

final class DravebexIconButton extends Button {
    /**
     * Mostly opaque black (alpha 0xB3) disc drawn behind filled buttons in their normal and
     * disabled states.
     */
    static final int TRANSPORT_FILL = 0xB3000000;

    /**
     * These names are looked up as drawable resources at runtime, and LocalIcon uses the same
     * names to pick its fallback shape.
     */
    static final String PLAY = "exo_icon_play";
    static final String PAUSE = "exo_icon_pause";
    static final String BACK = "ic_arrow_back_black_24";
    static final String REPLAY = "dravebex_replay_10";
    static final String PREVIOUS = "exo_icon_previous";
    static final String CAST = "dravebex_cast";
    static final String NEXT = "exo_icon_next";
    static final String SETTINGS = "exo_ic_settings";
    static final String FORWARD = "ic_forward_10";
    /**
     * Focused buttons also get a white 3dp outline; pressed ones get no outline.
     */
    static final int FOCUSED_FILL = 0xE50B3534;
    static final int PRESSED_FILL = 0xD91A1A1A;

    /**
     * Prominent buttons draw a 40dp icon and always get the filled background.
     */
    private final boolean prominent;
    private Drawable icon;
    /**
     * Kept so onDraw can choose the icon size for the replay and forward icons.
     */
    private String iconName;

    /**
     * Same as the full constructor with transport set to false.
     */
    DravebexIconButton(Context context, String iconResource, String label, boolean prominent) {
        this(context, iconResource, label, prominent, false);
    }

    DravebexIconButton(Context context, String iconResource, String label, boolean prominent,
            boolean transport) {
        super(context);
        this.prominent = prominent;
        // Text stays empty because the icon is drawn in onDraw rather than through the button's
        // text.
        setText("");
        setAllCaps(false);
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(48));
        setMinimumWidth(dp(48));
        setMinHeight(dp(48));
        setMinimumHeight(dp(48));
        setPadding(0, 0, 0, 0);
        setFocusable(true);
        setClickable(true);
        // Clearing the tint, state animator, elevation and outline stops the platform button style
        // from recolouring the oval background or adding a shadow.
        setBackgroundTintList(null);
        setStateListAnimator(null);
        setElevation(0);
        setOutlineProvider(null);
        // Transport, prominent and the skip and step icons get the dark disc; other buttons stay
        // transparent until focused or pressed.
        boolean filled = transport || prominent || REPLAY.equals(iconResource)
                || FORWARD.equals(iconResource) || PREVIOUS.equals(iconResource)
                || NEXT.equals(iconResource);

        // StateListDrawable uses the first entry whose states match, so disabled must precede
        // focused, focused wins over pressed, and the empty set is the catch-all, placed last.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { -android.R.attr.state_enabled }, circle(filled ? TRANSPORT_FILL : Color.TRANSPARENT, false));
        background.addState(new int[] { android.R.attr.state_focused }, circle(FOCUSED_FILL, true));
        background.addState(new int[] { android.R.attr.state_pressed }, circle(PRESSED_FILL, false));
        background.addState(new int[] {}, circle(filled ? TRANSPORT_FILL : Color.TRANSPARENT, false));
        setBackground(background);
        setIcon(iconResource, label);
    }

    void setIcon(String iconResource, String label) {
        iconName = iconResource;
        int id = getResources().getIdentifier(iconResource, "drawable", getContext().getPackageName());
        // getIdentifier returns 0 when no drawable has that name. mutate keeps the white tint and
        // the alpha changes from reaching other users of the same resource drawable.
        icon = id != 0 ? getContext().getDrawable(id).mutate() : new LocalIcon(iconResource);
        icon.setTint(Color.WHITE);
        setContentDescription(label);
        // Tooltips only exist from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setTooltipText(label);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon == null) return;
        // Example at density 2.0: a plain icon is 26dp = 52px, so on a 96px-wide button left = (96
        // - 52) / 2 = 22.
        int size = dp(prominent ? 40 : REPLAY.equals(iconName) || FORWARD.equals(iconName) ? 32 : 26);
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        icon.setBounds(left, top, left + size, top + size);
        // Disabled buttons draw the icon at 75 of 255 alpha.
        icon.setAlpha(isEnabled() ? 255 : 75);
        icon.draw(canvas);
    }

    private GradientDrawable circle(int color, boolean outline) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        if (outline) shape.setStroke(dp(3), Color.WHITE);
        return shape;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, e.g. 48dp at density 1.5 gives 72px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws white vector shapes scaled from a 24x24 design grid to its bounds; any name it does
     * not recognise is drawn as three vertical dots.
     */
    private static final class LocalIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final String name;

        LocalIcon(String name) {
            this.name = name;
            paint.setColor(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Saving and restoring to this count undoes the translate, scale and any mirroring, so
            // the button's canvas is left as it was found.
            int saved = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            path.reset();
            if (CAST.equals(name)) {
                path.moveTo(1, 18); path.lineTo(1, 21); path.lineTo(4, 21); path.cubicTo(4, 19.34f, 2.66f, 18, 1, 18); path.close();
                path.moveTo(1, 14); path.lineTo(1, 16); path.cubicTo(3.76f, 16, 6, 18.24f, 6, 21); path.lineTo(8, 21); path.cubicTo(8, 17.13f, 4.87f, 14, 1, 14); path.close();
                path.moveTo(1, 10); path.lineTo(1, 12); path.cubicTo(5.97f, 12, 10, 16.03f, 10, 21); path.lineTo(12, 21); path.cubicTo(12, 14.92f, 7.08f, 10, 1, 10); path.close();
                path.moveTo(21, 3); path.lineTo(3, 3); path.cubicTo(1.9f, 3, 1, 3.9f, 1, 5); path.lineTo(1, 8); path.lineTo(3, 8); path.lineTo(3, 5); path.lineTo(21, 5); path.lineTo(21, 19); path.lineTo(14, 19); path.lineTo(14, 21); path.lineTo(21, 21); path.cubicTo(22.1f, 21, 23, 20.1f, 23, 19); path.lineTo(23, 5); path.cubicTo(23, 3.9f, 22.1f, 3, 21, 3); path.close();
            } else if (REPLAY.equals(name) || FORWARD.equals(name)) {
                // The forward icon is the replay arrow mirrored: translating by 24 and scaling x
                // by -1 maps x to 24 - x.
                int iconSaved = canvas.save();
                if (FORWARD.equals(name)) {
                    canvas.translate(24, 0);
                    canvas.scale(-1, 1);
                }
                path.moveTo(12, 5); path.lineTo(12, 1); path.lineTo(7, 6); path.lineTo(12, 11); path.lineTo(12, 7); path.cubicTo(15.31f, 7, 18, 9.69f, 18, 13); path.cubicTo(18, 16.31f, 15.31f, 19, 12, 19); path.cubicTo(8.69f, 19, 6, 16.31f, 6, 13); path.lineTo(4, 13); path.cubicTo(4, 17.42f, 7.58f, 21, 12, 21); path.cubicTo(16.42f, 21, 20, 17.42f, 20, 13); path.cubicTo(20, 8.58f, 16.42f, 5, 12, 5); path.close();
                canvas.drawPath(path, paint);
                // The mirror is undone before the label so "10" reads normally on the forward
                // icon. The path is reset so the shared drawPath at the end draws nothing more.
                canvas.restoreToCount(iconSaved);
                path.reset();
                paint.setTextAlign(Paint.Align.CENTER);
                // Size 6 is in grid units and scales with the canvas.
                paint.setTextSize(6);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                canvas.drawText("10", 12, 16.2f, paint);
            } else if (PLAY.equals(name)) {
                path.moveTo(8, 5); path.lineTo(19, 12); path.lineTo(8, 19); path.close();
            } else if (PAUSE.equals(name)) {
                path.addRect(6, 5, 10, 19, Path.Direction.CW);
                path.addRect(14, 5, 18, 19, Path.Direction.CW);
            } else if (BACK.equals(name)) {
                path.moveTo(20, 11); path.lineTo(7.83f, 11); path.lineTo(13.42f, 5.41f); path.lineTo(12, 4); path.lineTo(4, 12); path.lineTo(12, 20); path.lineTo(13.41f, 18.59f); path.lineTo(7.83f, 13); path.lineTo(20, 13); path.close();
            } else if (PREVIOUS.equals(name) || NEXT.equals(name)) {
                // Next mirrors the previous icon; the outer restoreToCount undoes this flip.
                if (NEXT.equals(name)) {
                    canvas.translate(24, 0);
                    canvas.scale(-1, 1);
                }
                path.addRect(6, 6, 8, 18, Path.Direction.CW);
                path.moveTo(9.5f, 12); path.lineTo(18, 18); path.lineTo(18, 6); path.close();
            } else {
                // The dots are drawn directly, leaving the path empty for the final drawPath.
                canvas.drawCircle(12, 5, 2, paint);
                canvas.drawCircle(12, 12, 2, paint);
                canvas.drawCircle(12, 19, 2, paint);
            }
            canvas.drawPath(path, paint);
            canvas.restoreToCount(saved);
        }

        @Override
        public void setAlpha(int alpha) {
            // onDraw dims disabled icons through this method, which changes the paint alpha.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the shapes are painted and the rest of the
            // bounds stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
