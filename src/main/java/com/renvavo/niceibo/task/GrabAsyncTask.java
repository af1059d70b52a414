/*
 * Fetches one URL in the background. Before it starts, the task and its single-string listener are
 * handed to LoginWatchdog. The worker thread returns LoginWatchdog.fetch's result for the URL, and
 * back on the UI thread a non-null listener receives that response.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import site.dravebex.player.LoginWatchdog;

public class GrabAsyncTask extends AsyncTask<Void, Void, String> {

 private String url;
 private OnTaskCompleted listener;

 public interface OnTaskCompleted{
     void onTaskCompleted(String response);
 }

 public GrabAsyncTask(String url, OnTaskCompleted listener) {
     this.url = url;
     this.listener = listener;
 }

 @Override
 protected void onPreExecute() {
     super.onPreExecute();
     LoginWatchdog.attach(this, listener);
 }

 @Override
 protected String doInBackground(Void... voids) {
     return LoginWatchdog.fetch(this, url);
 }

 @Override
 protected void onPostExecute(String response) {
     if (listener != null) {
         listener.onTaskCompleted(response);
     }
 }
}
