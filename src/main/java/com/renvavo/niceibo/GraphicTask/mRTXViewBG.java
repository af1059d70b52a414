/*
 * Image view that fills itself when constructed with a picture from the app's cache directory,
 * falling back to a bundled drawable when no cached file exists or loading fails.
 */
package com.renvavo.niceibo.GraphicTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import site.dravebex.ibox.R;

/**
 * Each instance keeps its own context, so loadImage draws into this view.
 */
public class mRTXViewBG extends ImageView {
    public Context mContext;

    public mRTXViewBG(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public mRTXViewBG(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    public mRTXViewBG(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        loadImage();
    }

    /**
     * Re-reads the cache files and replaces the current image on each call, so it can be called
     * again after construction.
     */
    public void loadImage(){
        try{
            File cacheDir = mContext.getCacheDir();

            File old1 = new File (cacheDir, "old_image1.jpg");

            File D1 = new File (cacheDir, "image1.jpg");

            // old_image1.jpg wins over image1.jpg, and the bundled login drawable is used only
            // when neither file exists.
            if(old1.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile (String.valueOf (old1));
                setImageBitmap(myBitmap);
            }else if(D1.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile (String.valueOf (D1));
                setImageBitmap(myBitmap);
            }else{
                setImageResource(R.drawable.aaaaaaaaaa_rtx_login);
            }

        }catch (Exception ex){

            // Any exception while reading or showing the bitmap ends on the same drawable as the
            // no-file case.
            setImageResource(R.drawable.aaaaaaaaaa_rtx_login);

        }

    }


}
