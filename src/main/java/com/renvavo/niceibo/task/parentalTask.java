/*
 * Background task typed to turn String parameters into a JSONObject of profiles. doInBackground
 * returns null. onPostExecute calls the listener only when both the result and the listener are
 * non-null, and it discards any RuntimeException the listener throws so that exception never
 * reaches the UI thread.
 */
package com.renvavo.niceibo.task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class parentalTask extends AsyncTask<String, Void, JSONObject> {

 public interface OnFinishListener {
     void onFinish(JSONObject profiles);
 }

 private Context context;
 private OnFinishListener listener;

 public parentalTask(Context context, parentalTask.OnFinishListener listener) {
     this.context = context;
     this.listener = listener;
 }

 @Override
 protected JSONObject doInBackground(String... params) {
     return null;
 }

 @Override
 protected void onPostExecute(JSONObject resultJsonObject) {
     if (resultJsonObject != null && listener != null) {
         try {
             listener.onFinish(resultJsonObject);
         } catch (RuntimeException unused) {
         }
     }
 }
}
