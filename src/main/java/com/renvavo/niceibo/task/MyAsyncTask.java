/*
 * Registers the task and its four-argument listener with LoginWatchdog before running. The
 * background step returns LoginWatchdog.fetch's response for the URL. onPostExecute does not pass
 * that response to the listener itself.
 */
package com.renvavo.niceibo.task;

import android.os.AsyncTask;

import site.dravebex.player.LoginWatchdog;

public class MyAsyncTask extends AsyncTask<Void, Void, String> {

 private String url;
 private OnTaskCompleted listener;

 public interface OnTaskCompleted {
     void onTaskCompleted(String response, String url, String username, String password);
 }

 public MyAsyncTask(String url, OnTaskCompleted listener) {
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
 }
}
