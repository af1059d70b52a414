/*
 * Implements the cleanup engine's remote side over HTTPS: listing this device's playlists and
 * deleting one by id. The constructor reflectively gathers a device id and version, builds the
 * encrypted read payload, validates both endpoint URLs, and configures an HTTP client. `post` is
 * the single transport, checking the stop control and local cancel flag around every blocking
 * step. `list` and `snapshot` accept a response only when it is provably complete and consistent
 * with the requested MAC, and `latestAccount` keeps the last validated account model.
 */
package site.dravebex.player;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanelCanonicalApi implements PanelCleanupEngine.Remote {
    private final PanelCleanupEngine.Control control; private final JSONObject readPayload; private final String readUrl,deleteUrl;
    private final Object client,gson; private final Class<?> security,modelType;
    /**
     * `active` holds the in-flight call so `cancel` can abort it from another thread.
     * `latestAccount` is set only after `list` fully validates.
     */
    private volatile Object active; private volatile boolean cancelled; Object latestAccount;
    /**
     * An empty device id aborts construction. The client retries connection failures but follows
     * no redirects. Connect, read and write each time out at 8 seconds, and a whole call at 20.
     */
    PanelCanonicalApi(Context context,PanelCleanupEngine.Control stopControl)throws Exception{control=stopControl;security=Class.forName("com.milerix.ultra.utils.Security");modelType=Class.forName("com.milerix.ultra.models.AppInfoModel");gson=Class.forName("com.google.gson.Gson").getConstructor().newInstance();String deviceId=(String)Class.forName("com.milerix.ultra.utils.Utils").getMethod("getDeviceId",Context.class).invoke(null,context);if(deviceId==null||deviceId.trim().isEmpty())throw invalid();String version=(String)Class.forName("com.milerix.ultra.apps.LTVApp").getField("version_name").get(null);Object pref=Class.forName("com.milerix.ultra.helper.PreferenceHelper").getConstructor(Context.class).newInstance(context);String type=(String)Class.forName("com.milerix.ultra.helper.PreferenceHelper").getMethod("getSharedPreferenceDeviceType").invoke(pref);String encrypted=(String)Class.forName("com.milerix.ultra.utils.Security").getMethod("getStringData",String.class,String.class,boolean.class,String.class).invoke(null,deviceId,version,Boolean.FALSE,type);readPayload=envelope(encrypted.trim());readUrl=endpoint("second_response_url","/api/Getappuser.php");deleteUrl=endpoint("second_delete_url","/api/delete_playlist.php");Object builder=Class.forName("okhttp3.OkHttpClient$Builder").getConstructor().newInstance();call("okhttp3.OkHttpClient$Builder",builder,"retryOnConnectionFailure",new Class[]{boolean.class},true);for(String name:new String[]{"followRedirects","followSslRedirects"})call("okhttp3.OkHttpClient$Builder",builder,name,new Class[]{boolean.class},Boolean.FALSE);for(String name:new String[]{"connectTimeout","readTimeout","writeTimeout"})call("okhttp3.OkHttpClient$Builder",builder,name,new Class[]{long.class,TimeUnit.class},8000L,TimeUnit.MILLISECONDS);call("okhttp3.OkHttpClient$Builder",builder,"callTimeout",new Class[]{long.class,TimeUnit.class},20000L,TimeUnit.MILLISECONDS);client=get("okhttp3.OkHttpClient$Builder",builder,"build");}
    /**
     * Accepts only https on the fixed host with the exact expected path, no query, user info or
     * fragment, and the default port or 443. For example, the same URL on port 8443 is rejected.
     */
    private static String endpoint(String field,String expectedPath)throws Exception{String value=(String)Class.forName("com.milerix.ultra.apps.Constants").getField(field).get(null);URI uri=new URI(value);if(!"https".equalsIgnoreCase(uri.getScheme())||!"panel-host.example".equalsIgnoreCase(uri.getHost())||!expectedPath.equals(uri.getRawPath())||uri.getRawQuery()!=null||uri.getRawUserInfo()!=null||uri.getRawFragment()!=null||(uri.getPort()!=-1&&uri.getPort()!=443))throw invalid();return value;}
    /**
     * Marks the body one-shot so the HTTP client will not replay it on a retry.
     */
    public static final class OneShotBody extends RequestBody{private final RequestBody delegate;public OneShotBody(RequestBody delegate){if(delegate==null)throw new IllegalArgumentException("BODY_REQUIRED");this.delegate=delegate;}@Override public MediaType contentType(){return delegate.contentType();}@Override public long contentLength()throws IOException{return delegate.contentLength();}@Override public void writeTo(BufferedSink sink)throws IOException{delegate.writeTo(sink);}@Override public boolean isOneShot(){return true;}}
    private JSONObject envelope(String encrypted)throws Exception{return(JSONObject)Class.forName("com.milerix.ultra.utils.Security").getMethod("getJsonData",String.class).invoke(null,encrypted);}
    private static Object call(String clazz,Object target,String method,Class<?>[] types,Object...args)throws Exception{return Class.forName(clazz).getMethod(method,types).invoke(target,args);}
    private static Object get(String clazz,Object target,String method)throws Exception{return call(clazz,target,method,new Class[0]);}
    /**
     * External stop is checked before the local cancel flag; either one throws.
     */
    private void check()throws Exception{control.check();if(cancelled)throw new IOException("Preparação interrompida.");}
    public void cancel(){cancelled=true;Object call=active;if(call!=null)try{get("okhttp3.Call",call,"cancel");}catch(Exception ignored){}}
    /**
     * Bodies over 16 KiB are rejected before any request is made, and any non-200 status fails.
     * The response is read in 8 KiB chunks, capped at 4 MiB: with 4,190,000 bytes buffered, a full
     * 8192-byte chunk gives 4,198,192 and is rejected. `active` is cleared and the response closed
     * even on failure.
     */
    private String post(String url,JSONObject body)throws Exception{check();byte[] bytes=body.toString().getBytes("UTF-8");if(bytes.length>16*1024)throw invalid();Object media=call("okhttp3.MediaType",null,"parse",new Class[]{String.class},"application/json; charset=utf-8");Object requestBody=call("okhttp3.RequestBody",null,"create",new Class[]{Class.forName("okhttp3.MediaType"),byte[].class},media,bytes);Object builder=Class.forName("okhttp3.Request$Builder").getConstructor().newInstance();call("okhttp3.Request$Builder",builder,"url",new Class[]{String.class},url);for(String[] header:new String[][]{{"User-Agent","smart-tv"},{"Accept","application/json"},{"Cache-Control","no-store"}})call("okhttp3.Request$Builder",builder,"header",new Class[]{String.class,String.class},header[0],header[1]);call("okhttp3.Request$Builder",builder,"post",new Class[]{Class.forName("okhttp3.RequestBody")},new OneShotBody((RequestBody)requestBody));Object request=get("okhttp3.Request$Builder",builder,"build");Object call=call("okhttp3.OkHttpClient",client,"newCall",new Class[]{Class.forName("okhttp3.Request")},request);active=call;Object response=null;try{check();response=get("okhttp3.Call",call,"execute");check();if(((Number)get("okhttp3.Response",response,"code")).intValue()!=200)throw new IOException("O servidor não confirmou a preparação. Tente novamente.");Object responseBody=get("okhttp3.Response",response,"body");if(responseBody==null)throw invalid();InputStream input=(InputStream)get("okhttp3.ResponseBody",responseBody,"byteStream");ByteArrayOutputStream output=new ByteArrayOutputStream();try{byte[] buffer=new byte[8192];int read;while((read=input.read(buffer))!=-1){check();if(output.size()+read>4*1024*1024)throw invalid();output.write(buffer,0,read);}}finally{input.close();}check();return new String(output.toByteArray(),"UTF-8");}finally{active=null;if(response!=null)try{get("okhttp3.Response",response,"close");}catch(Exception ignored){}}}
    /**
     * The outer `data` field must be a non-empty string. Its decoded text is parsed twice, into
     * the JSON snapshot and into the account model. The model must report success with a MAC that
     * normalizes to the snapshot's MAC.
     */
    @Override public PanelCleanupEngine.Snapshot list(String originalMac)throws Exception{JSONObject outer=new JSONObject(post(readUrl,readPayload));Object encoded=outer.opt("data");if(!(encoded instanceof String)||((String)encoded).isEmpty())throw invalid();String decoded=(String)Class.forName("com.milerix.ultra.utils.Security").getMethod("getDecodedString",String.class).invoke(null,encoded);JSONObject first=new JSONObject(decoded);PanelCleanupEngine.Snapshot snapshot=snapshot(first,originalMac);Object account=gson.getClass().getMethod("fromJson",String.class,Class.class).invoke(gson,decoded,modelType);if(account==null||!Boolean.TRUE.equals(modelType.getMethod("getSuccess").invoke(account)))throw invalid();String accountMac=(String)modelType.getMethod("getMac_address").invoke(account);if(!snapshot.mac.equals(PanelCleanupEngine.normalizeMac(accountMac)))throw invalid();latestAccount=account;return snapshot;}
    /**
     * Accepts only a single complete page. The top-level MAC must match the original, there are at
     * most 10,000 rows, any non-empty next or cursor hint or a true `has_more` rejects, and any
     * total must equal the row count (total 5 with 4 rows fails). A row without a MAC inherits the
     * requested one, and its id must be a string or number that passes `validPlaylistId`.
     */
    static PanelCleanupEngine.Snapshot snapshot(JSONObject root,String originalMac)throws Exception{String requestedMac=PanelCleanupEngine.normalizeMac(root.optString("mac_address",""));if(requestedMac.isEmpty()||!requestedMac.equals(PanelCleanupEngine.normalizeMac(originalMac)))throw invalid();JSONArray urls=root.optJSONArray("urls");if(urls==null||urls.length()>10000)throw invalid();for(String k:new String[]{"next","next_page","next_page_url","cursor","next_cursor"}){Object v=root.opt(k);if(v!=null&&v!=JSONObject.NULL&&!"".equals(String.valueOf(v))&&!"0".equals(String.valueOf(v)))throw invalid();}for(String k:new String[]{"has_more","hasMore"})if(root.has(k)&&!root.isNull(k)&&!"false".equalsIgnoreCase(String.valueOf(root.opt(k)))&&!"0".equals(String.valueOf(root.opt(k))))throw invalid();for(String k:new String[]{"total","total_count","total_playlists"})if(root.has(k)&&!root.isNull(k)&&root.optLong(k,-1L)!=urls.length())throw invalid();List<PanelCleanupEngine.Row> rows=new ArrayList<PanelCleanupEngine.Row>();for(int i=0;i<urls.length();i++){JSONObject row=urls.optJSONObject(i);if(row==null)throw invalid();String mac=row.has("mac_address")?PanelCleanupEngine.normalizeMac(row.optString("mac_address","")):requestedMac;if(!requestedMac.equals(mac))throw invalid();Object rawId=row.opt("id");if(!(rawId instanceof String)&&!(rawId instanceof Number))throw invalid();String id=String.valueOf(rawId);if(!PanelCleanupEngine.validPlaylistId(id))throw invalid();rows.add(new PanelCleanupEngine.Row(id,mac));}return new PanelCleanupEngine.Snapshot(requestedMac,true,rows);}
    /**
     * The MAC and id are validated before encryption, so an invalid pair never reaches the
     * network.
     */
    @Override public void delete(String mac,String id)throws Exception{if(PanelCleanupEngine.normalizeMac(mac).isEmpty()||!PanelCleanupEngine.validPlaylistId(id))throw invalid();String encrypted=(String)Class.forName("com.milerix.ultra.utils.Security").getMethod("getDeleteData",String.class,String.class).invoke(null,mac,id);post(deleteUrl,envelope(encrypted));}
    /**
     * Validation failures share one generic `IOException` message, which does not say which check
     * failed.
     */
    private static IOException invalid(){return new IOException("Não foi possível confirmar todas as listas deste aparelho.");}
}
