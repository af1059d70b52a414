/*
 * Sends account reads, deletes and creates to a remote panel for one device address, which is
 * normalized and required at construction. Reads and deletes go through a lazily built
 * PanelCanonicalApi reached by reflection, whose control callback runs this transport's own
 * cancellation check. Creates build a separate OkHttp client by reflection: one GET, no redirects,
 * 8 s connect, read and write timeouts and a 20 s call timeout. The body is capped at 1 MiB,
 * decoded as strict UTF-8, and returned with line breaks removed. cancel() sets a volatile flag
 * and aborts the active call or API object, and check() is polled between steps. Create failures
 * before any network exchange are wrapped as RequestNotSentException.
 */
package site.dravebex.player;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class DirectPanelTransport implements DirectPanelProtocol.Remote {
    private static final String ORIGIN="https://panel.example";
    /**
     * canonical caches the API built on first use; activeCall holds the OkHttp call only while
     * create runs it, so cancel can reach it; cancelled is never reset, so after cancel every
     * later check fails.
     */
    private final Context context; private final DirectPanelProtocol.Control control; private final String mac; private volatile Object canonical,activeCall; private volatile boolean cancelled;

    /**
     * Keeps the application context, not the one given, so no activity is retained. An address
     * that fails normalization throws MAC_NOT_CONFIRMED.
     */
    public DirectPanelTransport(Context context,DirectPanelProtocol.Control control,String mac) throws Exception { this.context=context.getApplicationContext(); this.control=control; this.mac=normalizeMac(mac); if(this.mac.length()==0) throw new IOException("MAC_NOT_CONFIRMED"); }
    /**
     * Trims and lowercases, then accepts 5 to 16 octets joined consistently by colons or by
     * hyphens, or 10 to 32 bare hex digits of even count; anything else, null included, gives the
     * empty string. Example: " AA:BB:CC:DD:EE:FF " becomes "aa:bb:cc:dd:ee:ff", while mixing ':'
     * and '-' fails.
     */
    public static String normalizeMac(String value){ if(value==null) return ""; value=value.trim().toLowerCase(Locale.US); return value.matches("[0-9a-f]{2}(?::[0-9a-f]{2}){4,15}")||value.matches("[0-9a-f]{2}(?:-[0-9a-f]{2}){4,15}")||(value.matches("[0-9a-f]{10,32}")&&value.length()%2==0)?value:""; }

    private static Class<?> type(String name) throws Exception { return Class.forName(name); }
    /**
     * Resolves the class by name and a public method by exact signature; exceptions from the
     * target arrive wrapped in InvocationTargetException.
     */
    private static Object call(String name,Object object,String method,Class<?>[] types,Object... arguments) throws Exception { Class<?> owner=type(name); Method value=owner.getMethod(method,types); return value.invoke(object,arguments); }
    private static Object get(String name,Object object,String method) throws Exception { return call(name,object,method,new Class[0]); }
    /**
     * Runs the external control check first, then fails with CANCELLED after cancel() or a thread
     * interrupt.
     */
    private void check() throws Exception { control.check(); if(cancelled||Thread.currentThread().isInterrupted()) throw new IOException("CANCELLED"); }
    /**
     * Errors while aborting are ignored, because the flag alone makes the next check() throw.
     */
    public void cancel(){ cancelled=true; Object call=activeCall; if(call!=null) try{ get("okhttp3.Call",call,"cancel"); }catch(Exception ignored){} Object value=canonical; if(value!=null) try{ Method method=value.getClass().getDeclaredMethod("cancel"); method.setAccessible(true); method.invoke(value); }catch(Exception ignored){} }

    /**
     * The proxy runs this transport's check() for check, answers equals and hashCode by identity,
     * and returns a fixed label for any other method. The constructor is not public, so
     * setAccessible is needed.
     */
    private Object canonical() throws Exception { check(); if(canonical!=null) return canonical; Class<?> controlType=type("site.dravebex.player.PanelCleanupEngine$Control"); Object control=Proxy.newProxyInstance(controlType.getClassLoader(),new Class[]{controlType},new InvocationHandler(){ @Override public Object invoke(Object proxy,Method method,Object[] args) throws Throwable { if("check".equals(method.getName())){ check(); return null; } if("equals".equals(method.getName())) return proxy==args[0]; if("hashCode".equals(method.getName())) return System.identityHashCode(proxy); return "IBOX direct control"; } }); Constructor<?> constructor=type("site.dravebex.player.PanelCanonicalApi").getDeclaredConstructor(Context.class,controlType); constructor.setAccessible(true); canonical=constructor.newInstance(context,control); return canonical; }

    /**
     * list(mac) is called only for its effect of filling the API's latestAccount field. Gson
     * serializes that field and the result is parsed again as org.json. A null field after listing
     * means no account came back for this device.
     */
    @Override public JSONObject read() throws Exception { Object api=canonical(); Method list=api.getClass().getDeclaredMethod("list",String.class); list.setAccessible(true); list.invoke(api,mac); check(); Field field=api.getClass().getDeclaredField("latestAccount"); field.setAccessible(true); Object account=field.get(api); if(account==null) throw new IOException("REMOTE_ACCOUNT_MISSING"); Object gson=type("com.google.gson.Gson").getConstructor().newInstance(); String json=(String)gson.getClass().getMethod("toJson",Object.class).invoke(gson,account); return new JSONObject(json); }
    /**
     * The id is validated before the API object is built, so a bad id causes no reflection or
     * network work.
     */
    @Override public void delete(String id) throws Exception { if(!DirectPanelProtocol.validId(id)) throw new IOException("REMOTE_ID_INVALID"); Object api=canonical(); Method delete=api.getClass().getDeclaredMethod("delete",String.class,String.class); delete.setAccessible(true); delete.invoke(api,mac,id); check(); }
    /**
     * Editing always fails, matching editAvailable, which always reports false.
     */
    @Override public void edit(String id,JSONObject account) throws Exception { throw new IOException("EDIT_PANEL_CONTRACT_UNVERIFIED"); }
    static boolean editAvailable(){ return false; }

    /**
     * Only the two named routes pass. Five parameters are URL-encoded in a fixed order and the URL
     * is parsed back; exactly five keys must return, each equal to its source value. Example:
     * password "a b&c" encodes as "a+b%26c" and must parse back to "a b&c", so a value the parser
     * reads differently is rejected before anything is sent.
     */
    static String createUrl(String route,String mac,JSONObject account) throws Exception { if(!"savedata".equals(route)&&!"savedatacode".equals(route)) throw new IOException("CREATE_ROUTE_INVALID"); JSONObject fields=AdapterEditModel.fields(account.getString("name"),account.getString("provider"),account.getString("username"),account.getString("password")); StringBuilder url=new StringBuilder(ORIGIN+"/api/"+route+".php?"); String[][] values={{"mac_address",normalizeMac(mac)},{"username",fields.getString("username")},{"password",fields.getString("password")},{"dns",fields.getString("provider")},{"pname",fields.getString("name")}}; for(String[] value:values){ if(url.charAt(url.length()-1)!='?') url.append('&'); url.append(value[0]).append('=').append(URLEncoder.encode(value[1],"UTF-8")); } Map<String,String> query=DirectPanelProtocol.query(new URI(url.toString())); if(query.size()!=5) throw new IOException("CREATE_QUERY_INVALID"); for(String[] value:values) if(!value[1].equals(query.get(value[0]))) throw new IOException("CREATE_QUERY_INVALID"); return url.toString(); }
    // The network interceptor admits exactly one GET to the built URL, so a write is never replayed or redirected.
    @Override public String create(String route,JSONObject account) throws Exception { ExchangeGate gate=new ExchangeGate(); try{ check(); final String url=createUrl(route,mac,account); Object builder=type("okhttp3.OkHttpClient$Builder").getConstructor().newInstance(); call("okhttp3.OkHttpClient$Builder",builder,"retryOnConnectionFailure",new Class[]{boolean.class},true); for(String method:new String[]{"followRedirects","followSslRedirects"}) call("okhttp3.OkHttpClient$Builder",builder,method,new Class[]{boolean.class},false); for(String method:new String[]{"connectTimeout","readTimeout","writeTimeout"}) call("okhttp3.OkHttpClient$Builder",builder,method,new Class[]{long.class,TimeUnit.class},8000L,TimeUnit.MILLISECONDS); call("okhttp3.OkHttpClient$Builder",builder,"callTimeout",new Class[]{long.class,TimeUnit.class},20000L,TimeUnit.MILLISECONDS); Class<?> interceptorType=type("okhttp3.Interceptor"); Object interceptor=Proxy.newProxyInstance(interceptorType.getClassLoader(),new Class[]{interceptorType},new InvocationHandler(){ @Override public Object invoke(Object proxy,Method method,Object[] args) throws Throwable { if("intercept".equals(method.getName())){ check(); gate.enter(); Object chain=args[0]; Object request=get("okhttp3.Interceptor$Chain",chain,"request"); String requestMethod=(String)get("okhttp3.Request",request,"method"),current=String.valueOf(get("okhttp3.Request",request,"url")); if(!"GET".equals(requestMethod)||!url.equals(current)) throw new IOException("WRITE_DESTINATION_CHANGED"); try { return call("okhttp3.Interceptor$Chain",chain,"proceed",new Class[]{type("okhttp3.Request")},request); } catch(InvocationTargetException cause){ throw cause.getCause(); } } if("equals".equals(method.getName())) return proxy==args[0]; if("hashCode".equals(method.getName())) return System.identityHashCode(proxy); return "IBOX single exchange"; } }); call("okhttp3.OkHttpClient$Builder",builder,"addNetworkInterceptor",new Class[]{interceptorType},interceptor); Object client=get("okhttp3.OkHttpClient$Builder",builder,"build"); Object request=type("okhttp3.Request$Builder").getConstructor().newInstance(); call("okhttp3.Request$Builder",request,"url",new Class[]{String.class},url); for(String[] header:new String[][]{{"User-Agent","smart-tv"},{"Accept","application/json"},{"Cache-Control","no-store"}}) call("okhttp3.Request$Builder",request,"header",new Class[]{String.class,String.class},header[0],header[1]); get("okhttp3.Request$Builder",request,"get"); request=get("okhttp3.Request$Builder",request,"build"); Object call=call("okhttp3.OkHttpClient",client,"newCall",new Class[]{type("okhttp3.Request")},request); activeCall=call; Object response=null; try { check(); response=get("okhttp3.Call",call,"execute"); check(); int code=((Number)get("okhttp3.Response",response,"code")).intValue(); if(code<200||code>=300) throw new IOException("PANEL_RESPONSE_UNAVAILABLE"); Object body=get("okhttp3.Response",response,"body"); if(body==null) throw new IOException("RESPONSE_EMPTY"); InputStream in=(InputStream)get("okhttp3.ResponseBody",body,"byteStream"); ByteArrayOutputStream output=new ByteArrayOutputStream(); try { byte[] buffer=new byte[4096]; int read; while((read=in.read(buffer))!=-1){ check(); if(output.size()+read>1048576) throw new IOException("RESPONSE_LIMIT"); output.write(buffer,0,read); } } finally { in.close(); } String text=Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString(); check(); return text.replace("\r","").replace("\n",""); } finally { activeCall=null; if(response!=null) try{ get("okhttp3.Response",response,"close"); }catch(Exception ignored){} } }catch(Exception error){ if(!gate.started()) throw new DirectPanelProtocol.RequestNotSentException(error); throw error; } }

    /**
     * Counts interceptor entries for one create call: the first entry passes, and any later one,
     * such as an OkHttp connection retry, throws WRITE_REPLAY_BLOCKED. started() becomes true at
     * the first entry; create uses it to report failures before that point as never sent.
     */
    public static final class ExchangeGate { private final AtomicInteger count=new AtomicInteger(); public void enter() throws IOException { if(count.incrementAndGet()!=1) throw new IOException("WRITE_REPLAY_BLOCKED"); } boolean started(){ return count.get()!=0; } }
}
