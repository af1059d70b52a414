/*
 * Runs one URL fetch as an Android AsyncTask. onPreExecute registers the task and its listener
 * with LoginWatchdog on the UI thread, doInBackground returns whatever LoginWatchdog.fetch gives
 * for the URL, and onPostExecute passes that string to the listener when one was supplied.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import site.dravebex.player.LoginWatchdog;

public class CodeAsyncTask extends AsyncTask<Void, Void, String> {

 private String url;
 private OnTaskCompleted listener;

 public interface OnTaskCompleted{
     void onTaskCompleted(String response);
 }

 public CodeAsyncTask(String url, OnTaskCompleted listener) {
     this.url = url;
     this.listener = listener;
 }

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
