/*
 * Fetches a URL through DirectPanelLegacyBridge. onPreExecute registers the task and listener
 * first with LoginWatchdog, then with the bridge along with the URL. doInBackground returns the
 * bridge's fetch result, and onPostExecute hands a non-null listener the response together with
 * the URL it was fetched from.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import site.dravebex.player.DirectPanelLegacyBridge;
import site.dravebex.player.LoginWatchdog;

public class MyAsyncTaskAdd extends AsyncTask<Void, Void, String> {

 private String url;
 private OnTaskCompleted listener;

 public interface OnTaskCompleted {
     void onTaskCompleted(String response, String url);
 }

 public MyAsyncTaskAdd(String url, OnTaskCompleted listener) {
     this.url = url;
     this.listener = listener;
 }

 protected void onPreExecute() {
     super.onPreExecute();
     LoginWatchdog.attach(this, listener);
     DirectPanelLegacyBridge.attach(this, listener, url);
 }

 @Override
 protected String doInBackground(Void... voids) {
     return DirectPanelLegacyBridge.fetch(this, url);
 }

 @Override
 protected void onPostExecute(String response) { if (listener != null) listener.onTaskCompleted(response, url); }
}
