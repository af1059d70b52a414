/*
 * Keeps each profile's saved state in one JSON plan stored in a preferences journal: favourites,
 * resume positions, accounts and parental-control gates. The plan is imported once from older
 * preference files. The class pushes that state into the host's catalogue models, player
 * activities and dialogs through reflection. initialize loads or builds the plan and writes its
 * pref and resellers sections into live preferences. Reads go through section, which projects the
 * plan with PanelStateProjectionAccess.view and keeps recordIndex in step with that projection.
 * Writes go through override and saveSection, which map an edited section back with
 * PanelStateProjectionAccess.inverse and commit a new plan. Player hooks map a URI to a record
 * with byUri, and open a PIN prompt when OpenStatePlan.requiresPin asks for one; a correct PIN is
 * remembered per activity, and for one minute across activities.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenStateBridge {
    /**
     * Namespace for the intent extras that launchSaved writes and that importedResume,
     * savePlayback and guardPlaybackThen read back.
     */
    private static final String PREFIX = "dravebex.modern.";
    /**
     * Preferences file that holds "plan", the current JSON plan, and "backup", the earlier values
     * of every key that the first import overwrote.
     */
    private static final String JOURNAL = "dravebex_open60002_import";
    /**
     * Held by initialize, section and saveSection, so plan and the index are replaced while no
     * other holder reads them.
     */
    private static final Object LOCK = new Object();
    /**
     * Grant keys ("owner\nuri") unlocked by a correct PIN in each activity; weak keys let a
     * finished activity and its set be collected.
     */
    private static final WeakHashMap<Activity, Set<String>> grants = new WeakHashMap<>();
    /**
     * The PIN dialog last opened for each activity; prompt checks it so that a second dialog does
     * not stack on a visible one.
     */
    private static final WeakHashMap<Activity, AlertDialog> prompts = new WeakHashMap<>();
    /**
     * Grant key mapped to an elapsedRealtime deadline, now plus 60000 ms, so that a PIN entered in
     * one activity also unlocks the same URI in another activity for one minute.
     */
    private static final Map<String, Long> transferredGrants = new HashMap<>();
    /**
     * Keys are a branch letter ("r" for resume_ records, otherwise "f"), the owner, "\n", the
     * kind, "\n", then the id or "url:" plus the direct URL; for example owner "p1", kind "vod",
     * id "42" gives "fp1\nvod\n42".
     */
    private static final Map<String, JSONObject> recordIndex = new HashMap<>();
    /**
     * Application context set by the first initialize; while it is null, the public hooks
     * catalogLoaded and favoriteChanged return without doing anything.
     */
    private static Context application;
    /**
     * The plan as stored in the journal; it is null before loading and after a failed initialize,
     * and section then returns empty objects.
     */
    private static JSONObject plan;
    // Projection the record index was built from; the index is rebuilt when this changes.
    private static JSONObject dravebexProjectedIndexPlan;

    private OpenStateBridge() {
    }

    /**
     * Loads the journalled plan. On a first run, when PREF lacks "dravebex_open60002_import_v1",
     * it builds the plan from the legacy profile, parental and PREF maps, journals it with
     * rollback values, then writes its resellers and pref sections into live preferences and
     * builds the index. Any failure clears plan and is rethrown as IllegalStateException.
     */
    public static void initialize(Context context) {
        synchronized (LOCK) {
            application = context.getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            SharedPreferences journal = context.getSharedPreferences(JOURNAL, Context.MODE_PRIVATE);
            try {
                String text = journal.getString("plan", "");
                // A missing or empty "plan" leaves plan untouched, so a plan journalled in an
                // earlier process is picked up here before the import check.
                if (!text.isEmpty()) {
                    plan = new JSONObject(text);
                }
                // This method reads the import flag but never sets it directly; the only writes to
                // PREF are the values committed from the plan's pref section further down.
                if (!preferences.getBoolean("dravebex_open60002_import_v1", false)) {
                    // A plan journalled by an earlier run that never set the flag is reapplied
                    // instead of rebuilt, so the rollback values saved at that time are kept.
                    if (plan == null) {
                        OpenStatePlan imported = OpenStatePlan.create(
                                context.getSharedPreferences("ibox_open_profiles_v1", Context.MODE_PRIVATE).getAll(),
                                context.getSharedPreferences("ibox_parental_v1", Context.MODE_PRIVATE).getAll(),
                                preferences.getAll());
                        // An empty pref section means there is nothing to import: the method
                        // returns without journalling or indexing, plan stays null, and section
                        // will return empty objects.
                        if (imported.pref.length() == 0) {
                            return;
                        }
                        JSONObject imagePlan = imported.serialize();
                        // For each key the import will write, rollback stores the current value,
                        // or JSON null when the key is absent, grouped under "PREF" and
                        // "resellers".
                        JSONObject rollback = new JSONObject();
                        JSONObject previous = new JSONObject();
                        Iterator<String> keys = imported.pref.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (preferences.contains(key)) {
                                previous.put(key, preferences.getAll().get(key));
                            } else {
                                previous.put(key, JSONObject.NULL);
                            }
                        }
                        rollback.put("PREF", previous);
                        JSONObject previousResellers = new JSONObject();
                        SharedPreferences reseller = context.getSharedPreferences(
                                "dravebex_reseller_choices", Context.MODE_PRIVATE);
                        Iterator<String> resellerKeys = imported.resellers.keys();
                        while (resellerKeys.hasNext()) {
                            String key = resellerKeys.next();
                            previousResellers.put(key, reseller.contains(key) ? reseller.getAll().get(key) : JSONObject.NULL);
                        }
                        rollback.put("resellers", previousResellers);
                        // The plan and backup are committed synchronously before any live
                        // preference changes, so the old values are on disk before they are
                        // overwritten; a false commit throws and is caught below.
                        if (!journal.edit().putString("plan", imagePlan.toString())
                                .putString("backup", rollback.toString()).commit()) {
                            throw new IllegalStateException();
                        }
                        plan = imagePlan;
                    }
                    // Resellers are written first and PREF second; each commit is atomic within
                    // its own file, but the two files are not written together.
                    commit(context.getSharedPreferences("dravebex_reseller_choices", Context.MODE_PRIVATE),
                            plan.getJSONObject("resellers"));
                    commit(preferences, plan.getJSONObject("pref"));
                    indexRecords();
                } else {
                    indexRecords();
                }
            } catch (Exception exception) {
                plan = null;
                throw new IllegalStateException("Não foi possível preservar os dados salvos do aplicativo.");
            }
        }
    }

    // Rebuild the record index from the projected plan, keyed by id and by direct URL.
    private static void indexRecords() {
        // Runs only while LOCK is held (from initialize, or from dravebexIndexedPlan via section).
        // The map is cleared first, so records removed from the plan drop out of the index.
        JSONObject projected = dravebexProjectedPlan();
        recordIndex.clear();
        if (projected != null) {
            JSONObject records = projected.optJSONObject("records");
            if (records != null) {
                Iterator<String> keys = records.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject record = records.optJSONObject(key);
                    if (record != null) {
                        // Records are told apart only by key prefix: any key starting with
                        // "resume_" goes to the resume branch, and every other key, favourites
                        // included, goes to "f".
                        String branch = key.startsWith("resume_") ? "r" : "f";
                        String owner = record.optString("iboProfile");
                        String kind = record.optString("kind");
                        // Example: a resume_ record with iboProfile "p1", kind "episode" and id
                        // "9" is stored under "rp1\nepisode\n9".
                        recordIndex.put(branch + owner + "\n" + kind + "\n" + record.optString("id"), record);
                        String direct = record.optString("directUrl");
                        if (!direct.isEmpty()) {
                            // A second entry for the same record, keyed by direct URL, lets a
                            // model whose id changed still match by its stream URL; an empty URL
                            // adds no key.
                            recordIndex.put(branch + owner + "\n" + kind + "\nurl:" + direct, record);
                        }
                    }
                }
                // The reference is stored even when it is null, because dravebexIndexedPlan compares
                // by identity.
                dravebexProjectedIndexPlan = projected;
                return;
            }
        }
        // Reached when the projection or its "records" object is null; the index stays empty, but
        // the reference is still recorded so that no rebuild runs until the projection changes.
        dravebexProjectedIndexPlan = projected;
    }

    /**
     * Writes all values through one editor and commits once, so nothing is saved if a value has a
     * bad type. Strings and Booleans are stored as they are. Numbers go through putInt, so 2.9 is
     * stored as 2 and a long is cut to int. Any other value, including JSON null, throws.
     */
    private static void commit(SharedPreferences target, JSONObject values) throws Exception {
        SharedPreferences.Editor editor = target.edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = values.get(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                editor.putInt(key, ((Number) value).intValue());
            } else {
                throw new IllegalArgumentException("Tipo de preferência inválido.");
            }
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Falha ao salvar dados locais.");
        }
    }

    /**
     * Lazily initializes on the first call. It returns the named part of the projected plan, or a
     * fresh empty object when there is no plan or no such part. The returned object is the one
     * held inside the projection, not a copy made here, so callers that edit it copy it first.
     * Errors from initialize propagate.
     */
    private static JSONObject section(Context context, String name) {
        synchronized (LOCK) {
            if (application == null) {
                initialize(context);
            }
            if (plan == null) {
                return new JSONObject();
            }
            JSONObject view = dravebexIndexedPlan().optJSONObject(name);
            return view == null ? new JSONObject() : view;
        }
    }

    /**
     * Active profile key from PREF, or "" when none is set; every per-profile lookup and owner
     * check compares against this value.
     */
    private static String owner(Context context) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("dravebex_active_profile_key", "");
    }

    /**
     * Account entry for a profile from the projected "accounts" section, or null when the profile
     * has none; it carries nativeId, nativeCollision and profile.
     */
    private static JSONObject account(Context context, String owner) {
        return section(context, "accounts").optJSONObject(owner);
    }

    /**
     * Parental entry for a profile, or null. A null entry turns off all dialog hooks, while an
     * entry without a pinHash means there is no PIN to ask for.
     */
    private static JSONObject parent(Context context, String owner) {
        return section(context, "parents").optJSONObject(owner);
    }

    private static boolean hasPin(JSONObject parental) {
        return parental != null && !parental.optString("pinHash").isEmpty();
    }

    /**
     * Expects plan to be loaded. inverse converts the edited view section back to plan form; the
     * rest of the plan is deep-copied through a string round trip; the journal is committed before
     * plan is replaced, so a failed write leaves memory and disk in agreement.
     */
    private static void saveSection(Context context, String name, JSONObject value) throws Exception {
        synchronized (LOCK) {
            JSONObject inverted = PanelStateProjectionAccess.inverse(context, plan, name, value);
            JSONObject next = new JSONObject(plan.toString()).put(name, inverted);
            if (!context.getSharedPreferences(JOURNAL, Context.MODE_PRIVATE)
                    .edit().putString("plan", next.toString()).commit()) {
                throw new IllegalStateException("Falha ao salvar dados locais.");
            }
            plan = next;
        }
    }

    /**
     * Walks up the class chain with getDeclaredField, so private fields of superclasses are
     * reached too. It returns the first match and throws NoSuchFieldException when no class
     * declares the name.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field value = type.getDeclaredField(name);
                value.setAccessible(true);
                return value.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Same search as field, but it assigns the value; primitive fields are unboxed by Field.set,
     * so an Integer can fill an int field.
     */
    private static void putField(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(owner, value);
                return;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Realm and RealmQuery calls are dispatched directly by name and argument count. Other calls
     * infer parameter types: Boolean, Integer and Long become their primitives, any Class becomes
     * Class, any List becomes List, and anything else uses its exact runtime class. getMethod
     * finds only public methods, inherited ones included.
     */
    private static Object call(Object owner, String name, Object... arguments) throws Exception {
        if (owner instanceof Realm) {
            Realm realm = (Realm) owner;
            if ("executeTransaction".equals(name) && arguments.length == 1) {
                realm.executeTransaction((Realm.Transaction) arguments[0]);
                return null;
            }
            if ("where".equals(name) && arguments.length == 1) {
                return realm.where((Class) arguments[0]);
            }
        }
        if (owner instanceof RealmQuery) {
            RealmQuery<?> query = (RealmQuery<?>) owner;
            if ("equalTo".equals(name) && arguments.length == 2) {
                return query.equalTo((String) arguments[0], (String) arguments[1]);
            }
            if ("findAll".equals(name) && arguments.length == 0) {
                return query.findAll();
            }
            if ("findFirst".equals(name) && arguments.length == 0) {
                return query.findFirst();
            }
        }

        Class<?>[] types = new Class<?>[arguments.length];
        if ("setEpisodeModels".equals(name) && arguments.length == 2) {
            // Match the List parameter even when the runtime list is an ArrayList.
            types[0] = List.class;
            types[1] = String.class;
        } else for (int index = 0; index < arguments.length; index++) {
            // Example: call(model, "setTime", 5000L) looks up setTime(long), while a String
            // argument must match a parameter declared exactly as String.
            Object value = arguments[index];
            if (value instanceof Boolean) {
                types[index] = boolean.class;
            } else if (value instanceof Integer) {
                types[index] = int.class;
            } else if (value instanceof Long) {
                types[index] = long.class;
            } else if (value instanceof Class<?>) {
                types[index] = Class.class;
            } else if (value instanceof List<?>) {
                types[index] = List.class;
            } else if (value == null) {
                // A null argument carries no runtime type, so the lookup cannot be formed and the
                // call is refused before getMethod runs.
                throw new NoSuchMethodException(name + ": null argument without a known signature");
            } else {
                types[index] = value.getClass();
            }
        }
        // Passing a Class as owner makes this a static call, invoked with a null receiver, as done
        // with the RealmController "with" method.
        Class<?> type = owner instanceof Class<?> ? (Class<?>) owner : owner.getClass();
        Method method = type.getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner instanceof Class<?> ? null : owner, arguments);
    }

    /**
     * Calls a no-argument getter and returns its value as a string, or "" when the value is null
     * or the call fails for any reason, a missing getter included.
     */
    private static String text(Object model, String getter) {
        try {
            Object value = call(model, getter);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Kind comes from substrings of the fully qualified class name, checked in this order; any
     * other class gives "", which makes applyModel skip the model.
     */
    private static String kind(Object model) {
        String type = model.getClass().getName();
        if (type.contains("EPGChannel")) {
            return "live";
        }
        if (type.contains("MovieModel")) {
            return "vod";
        }
        if (type.contains("SeriesModel")) {
            return "series";
        }
        if (type.contains("EpisodeModel")) {
            return "episode";
        }
        return "";
    }

    /**
     * Series use getSeries_id and episodes getId; live, vod and unknown kinds all fall through to
     * getStream_id.
     */
    private static String mediaId(Object model, String kind) {
        String method = "series".equals(kind) ? "getSeries_id"
                : ("episode".equals(kind) ? "getId" : "getStream_id");
        return text(model, method);
    }

    /**
     * Acts only once the catalogue is ready, and only when the activity's user_id field, PREF's
     * user_id and the account's nativeId all match and the account is not flagged nativeCollision.
     * Example: field "7", PREF "7", nativeId "7" applies the state; any one of them differing does
     * nothing. All errors are swallowed.
     */
    public static void catalogLoaded(Activity activity, boolean ready) {
        if (!ready || application == null) {
            return;
        }
        String owner = owner(activity);
        JSONObject account = account(activity, owner);
        if (account == null) {
            return;
        }
        try {
            String current = String.valueOf(field(activity, "user_id"));
            if (!account.optBoolean("nativeCollision")
                    && current.equals(account.optString("nativeId"))
                    && current.equals(activity.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                    .getString("user_id", ""))) {
                // Apply saved state to every catalogue model inside one Realm transaction.
                Object realm = field(activity, "realm");
                // The Transaction interface is implemented through a dynamic proxy; execute
                // receives the Realm as args[0], and the queries below run on that instance.
                Class<?> transaction = Class.forName("io.realm.Realm$Transaction");
                Object value = Proxy.newProxyInstance(transaction.getClassLoader(), new Class<?>[] {transaction},
                        (proxy, method, args) -> {
                            // The owner is checked again when the transaction runs, so nothing is
                            // written if the active profile changed after scheduling; other
                            // interface methods return null.
                            if (!"execute".equals(method.getName()) || !owner.equals(owner(activity))) {
                                return null;
                            }
                            // Only channel, movie and series models are walked here; a series is
                            // marked recent from episode resume records inside applyModel.
                            for (String type : new String[] {"EPGChannel", "MovieModel", "SeriesModel"}) {
                                Class<?> model = Class.forName("com.milerix.ultra.models." + type);
                                Object query = call(args[0], "where", model);
                                Object models = call(query, "findAll");
                                if (models instanceof Iterable<?>) {
                                    for (Object item : (Iterable<?>) models) {
                                        applyModel(activity, owner, item);
                                    }
                                }
                            }
                            return null;
                        });
                call(realm, "executeTransaction", value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the model's source identity with OpenStatePlan.sourceIdentity and resolves its
     * favourite and resume records through record(), so overrides count. It then sets the
     * favourite flag, vod time and recent flags, series recency and the lock flag. catalogLoaded
     * calls it inside a Realm transaction, which Realm requires for changes to managed objects.
     */
    static void applyModel(Context context, String owner, Object model) throws Exception {
        String kind = kind(model);
        String id = mediaId(model, kind);
        String url = text(model, "getUrl");
        if (kind.isEmpty()) {
            return;
        }
        // Profiles with a playlist URL use a different identity scheme in sourceIdentity, so the
        // same model can map to different record ids per profile type.
        boolean m3u = isM3u(context, owner);
        JSONObject source = OpenStatePlan.sourceIdentity(m3u, kind, id, url, text(model, "getName"),
                text(model, "getCategory_id"), text(model, "getCategory_name"));
        String sourceId = source.optString("id");
        JSONObject favorite = record(context, owner, kind, sourceId, url, false);
        // Only true is ever written; a missing or unfavourited record leaves the model's existing
        // flag as it is.
        if (favorite != null) {
            call(model, "setIs_favorite", true);
        }
        JSONObject resume = record(context, owner, kind, sourceId, url, true);
        if (resume != null && "vod".equals(kind)) {
            // Negative positions are clamped to 0, and the item counts as recent only above zero:
            // positionMs -5 gives time 0 and not recent.
            long position = Math.max(0L, resume.optLong("positionMs"));
            call(model, "setTime", position);
            call(model, "setIs_recent", position > 0);
        }
        if ("series".equals(kind)) {
            // Mark the series recent when one of its episodes has a saved position.
            JSONObject records = section(context, "records");
            Iterator<String> keys = records.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject record = records.optJSONObject(key);
                // Scans every record per series model, keeping the owner's resume_ episode records
                // whose parental.seriesId equals this series' source id; record() then re-resolves
                // each one so that override positions count.
                if (key.startsWith("resume_") && record != null && owner.equals(record.optString("iboProfile"))
                        && "episode".equals(record.optString("kind"))) {
                    JSONObject parental = record.optJSONObject("parental");
                    if (parental != null && sourceId.equals(parental.optString("seriesId"))) {
                        JSONObject episodeResume = record(context, owner, "episode", record.optString("id"),
                                record.optString("directUrl"), true);
                        if (episodeResume != null && episodeResume.optLong("positionMs") > 0) {
                            call(model, "setIs_recent", true);
                        }
                    }
                }
            }
        }
        JSONObject gate = parent(context, owner);
        String name = text(model, "getName");
        // categoryId comes from the source identity, while categoryName is the model's raw value;
        // both are passed to requiresPin below.
        String categoryId = source.optString("category");
        String categoryName = text(model, "getCategory_name");
        // Without a parental entry, the lock flag is left as it is.
        if (gate == null) {
            return;
        }
        // Models without setIs_locked throw NoSuchMethodException, which is skipped; other
        // reflection failures propagate to the caller.
        try {
            call(model, "setIs_locked", OpenStatePlan.requiresPin(gate, kind, sourceId, name, categoryId,
                    categoryName, new JSONObject()));
        } catch (NoSuchMethodException skipped) {
        }
    }

    /**
     * Saves a favourite toggle from the host as an override on the matched record's id.
     * Unfavouriting writes an override even with no match, keyed by the source id. Favouriting an
     * item that has no saved record writes nothing. Uses the application context, so it works
     * without an activity.
     */
    public static void favoriteChanged(Object model, boolean favorite) {
        if (application == null || model == null) {
            return;
        }
        try {
            String kind = kind(model);
            String id = mediaId(model, kind);
            JSONObject source = OpenStatePlan.sourceIdentity(isM3u(application, owner(application)), kind, id,
                    text(model, "getUrl"), text(model, "getName"), text(model, "getCategory_id"),
                    text(model, "getCategory_name"));
            String sourceId = source.optString("id");
            JSONObject match = record(application, owner(application), kind, sourceId, text(model, "getUrl"), false);
            if (match == null && favorite) {
                // record() hides a saved favourite that an override unfavourited, so favouriting
                // it again looks it up in the index, by id and then by direct URL.
                match = indexed("f" + owner(application) + "\n" + kind + "\n", sourceId, text(model, "getUrl"));
            }
            if (match != null || !favorite) {
                override(application, owner(application), kind, match != null ? match.optString("id") : sourceId, "favorite", favorite);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the overrides section, merges one field into the entry keyed "owner\nkind\nid" and
     * stamps updatedAt, keeping the entry's other fields. Example: {"favorite":true} plus
     * positionMs 90000 becomes {"favorite":true,"positionMs":90000,"updatedAt":now}, saved through
     * saveSection.
     */
    private static void override(Context context, String owner, String kind, String id, String field, Object value)
            throws Exception {
        JSONObject overrides = new JSONObject(section(context, "overrides").toString());
        String key = owner + "\n" + kind + "\n" + id;
        JSONObject item = overrides.optJSONObject(key);
        if (item == null) {
            item = new JSONObject();
        }
        item.put(field, value).put("updatedAt", System.currentTimeMillis());
        overrides.put(key, item);
        saveSection(context, "overrides", overrides);
    }

    /** The indexed record under base, by id and then by direct URL, whatever its overrides. */
    private static JSONObject indexed(String base, String id, String url) {
        // The id key is tried first. The URL key is tried only for a non-empty URL, so "url:"
        // alone is never looked up.
        JSONObject value = recordIndex.get(base + id);
        if (value == null && !url.isEmpty()) {
            value = recordIndex.get(base + "url:" + url);
        }
        return value;
    }

    /**
     * Resolves a favourite or resume record, by id and then by URL, and applies overrides. For a
     * favourite, an override with favorite false hides the record. For a resume, an override
     * positionMs is returned on a copy; otherwise the indexed object itself comes back, and
     * callers must not edit it. Example: stored positionMs 1000 with override 5000 returns a copy
     * with 5000.
     */
    private static JSONObject record(Context context, String owner, String kind, String id, String url, boolean resume) {
        // Refreshes the record index.
        section(context, "records");
        String branch = resume ? "r" : "f";
        String base = branch + owner + "\n" + kind + "\n";
        JSONObject value = indexed(base, id, url);
        // A resume falls back to the favourite record when an override holds a position.
        if (value == null && resume) {
            // This fallback uses only the id key of the favourite branch; it lets a favourite with
            // no resume record report the position that savePlayback stored as an override.
            JSONObject favorite = recordIndex.get("f" + owner + "\n" + kind + "\n" + id);
            JSONObject binding = section(context, "overrides")
                    .optJSONObject(owner + "\n" + kind + "\n" + id);
            if (favorite != null && binding != null && binding.has("positionMs")) {
                value = favorite;
            }
        }
        if (value != null) {
            // The override is looked up under the found record's id, which can differ from the
            // requested id when the match was made by URL.
            JSONObject binding = section(context, "overrides")
                    .optJSONObject(owner + "\n" + kind + "\n" + value.optString("id"));
            if (binding != null) {
                if (!resume && binding.has("favorite") && !binding.optBoolean("favorite")) {
                    return null;
                }
                if (resume && binding.has("positionMs")) {
                    try {
                        return new JSONObject(value.toString()).put("positionMs", binding.optLong("positionMs"));
                    } catch (Exception ignored) {
                        return value;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns the record's directUrl when present; otherwise it builds
     * baseUrl/branch/user/password/id.extension, with user and password URL-encoded and extension
     * defaulting to mp4. Example: baseUrl "B", user "a b", password "p", vod id 7 gives
     * "B/movie/a+b/p/7.mp4". A missing profile, baseUrl or id throws.
     */
    private static String uriFor(JSONObject account, JSONObject record) throws Exception {
        String direct = record.optString("directUrl");
        if (!direct.isEmpty()) {
            return direct;
        }
        JSONObject profile = account.getJSONObject("profile");
        String kind = record.optString("kind");
        // Live keeps its own path segment and episodes use series; vod, catchup and any other kind
        // fall through to movie.
        String branch = "live".equals(kind) ? "live" : ("episode".equals(kind) ? "series" : "movie");
        return profile.getString("baseUrl") + "/" + branch + "/"
                + URLEncoder.encode(profile.optString("user"), "UTF-8") + "/"
                + URLEncoder.encode(profile.optString("password"), "UTF-8") + "/"
                + record.getString("id") + "." + record.optString("extension", "mp4");
    }

    /**
     * Linear scan that compares the URI exactly with each record's uriFor result. In favourite
     * mode only favorite_ keys are tried; in resume mode every key is, and record() decides. A
     * match that record() hides is skipped and the scan goes on; records whose URI cannot be built
     * are ignored. Returns null for a null URI or a missing account.
     */
    private static JSONObject byUri(Context context, String owner, String uri, boolean resume) {
        if (uri == null) {
            return null;
        }
        JSONObject account = account(context, owner);
        if (account == null) {
            return null;
        }
        JSONObject records = section(context, "records");
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!resume && !key.startsWith("favorite_")) {
                continue;
            }
            JSONObject record = records.optJSONObject(key);
            if (record == null || !owner.equals(record.optString("iboProfile"))) {
                continue;
            }
            try {
                if (uri.equals(uriFor(account, record))) {
                    JSONObject binding = record(context, owner, record.optString("kind"), record.optString("id"),
                            record.optString("directUrl"), resume);
                    if (binding != null) {
                        return binding;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * On the first call, binds the activity's intent to the active profile by storing it as an
     * extra; after a profile switch, later calls return fallback. A matched record's position is
     * clamped at zero, and a record without positionMs yields fallback.
     */
    public static long resume(Activity activity, String uri, long fallback) {
        String owner = owner(activity);
        Intent intent = activity.getIntent();
        String binding = intent.getStringExtra("dravebex.open.owner");
        if (binding == null) {
            intent.putExtra("dravebex.open.owner", owner);
            binding = owner;
        }
        if (!owner.equals(binding)) {
            return fallback;
        }
        JSONObject record = byUri(activity, owner, uri, true);
        return record == null ? fallback : Math.max(0, record.optLong("positionMs", fallback));
    }

    /**
     * Returns -1 when the profile extra is missing or not the active one, or when no record
     * matches. When the urls list covers position, its entry replaces the single uri extra:
     * position 2 with three urls uses urls[2].
     */
    public static long importedResume(Activity activity, Intent intent, int position) {
        String owner = intent.getStringExtra(PREFIX + "profile");
        if (owner == null || !owner.equals(owner(activity))) {
            return -1;
        }
        String current = intent.getStringExtra(PREFIX + "uri");
        ArrayList<String> urls = intent.getStringArrayListExtra(PREFIX + "urls");
        if (urls != null && position >= 0 && position < urls.size()) {
            current = urls.get(position);
        }
        JSONObject record = byUri(activity, owner, current, true);
        return record == null ? -1 : Math.max(0, record.optLong("positionMs"));
    }

    /**
     * Summarises the seasons, overlays override positions on a copy of the owner's resume records,
     * and asks OpenStatePlan.episodeMappings for matching episodes. It merges those into the
     * native "episode_resume_model" array for the account's nativeId, then moves the series and
     * screen to the newest mapping that has a position. It runs only for the matching native
     * account, and errors end it silently.
     */
    public static void seasonsLoaded(Activity activity) {
        String owner = owner(activity);
        JSONObject account = account(activity, owner);
        if (account == null || account.optBoolean("nativeCollision")
                || !account.optString("nativeId").equals(activity.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("user_id", ""))) {
            return;
        }
        try {
            List<?> seasons = (List<?>) field(activity, "seasonModelList");
            if (seasons.isEmpty()) {
                return;
            }
            JSONArray summary = new JSONArray();
            for (Object season : seasons) {
                JSONArray episodes = new JSONArray();
                for (Object episode : (List<?>) call(season, "getEpisodeModels")) {
                    episodes.put(new JSONObject().put("id", text(episode, "getId"))
                            .put("url", text(episode, "getUrl"))
                            .put("title", text(episode, "getTitle")));
                }
                summary.put(new JSONObject().put("name", text(season, "getName")).put("episodes", episodes));
            }
            // Deep copy, so the positions put below do not change the section held in the
            // projection or the index.
            JSONObject records = new JSONObject(section(activity, "records").toString());
            Iterator<String> recordKeys = records.keys();
            while (recordKeys.hasNext()) {
                String key = recordKeys.next();
                JSONObject record = records.optJSONObject(key);
                if (record == null || !key.startsWith("resume_") || !owner.equals(record.optString("iboProfile"))) {
                    continue;
                }
                JSONObject override = section(activity, "overrides")
                        .optJSONObject(owner + "\n" + record.optString("kind") + "\n" + record.optString("id"));
                if (override != null && override.has("positionMs")) {
                    // The override's updatedAt travels with its position, and the choice of the
                    // newest mapping below relies on it.
                    record.put("positionMs", override.optLong("positionMs"))
                            .put("updatedAt", override.optLong("updatedAt"));
                }
            }
            JSONArray mappings = OpenStatePlan.episodeMappings(records, owner, String.valueOf(field(activity, "series_id")),
                    String.valueOf(field(activity, "series_name")), summary);
            if (mappings.length() == 0) {
                return;
            }
            String nativeKey = "episode_resume_model" + account.getString("nativeId");
            SharedPreferences preferences = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE);
            JSONArray existing = OpenStatePlan.array(preferences.getString(nativeKey, ""));
            // Existing entries are keyed by name and keep their order; a mapping replaces only
            // name and last_position on a copy, and new keys are added at the end.
            Map<String, JSONObject> bykey = new LinkedHashMap<>();
            for (int index = 0; index < existing.length(); index++) {
                JSONObject item = existing.optJSONObject(index);
                if (item != null) {
                    bykey.put(item.optString("name"), item);
                }
            }
            JSONObject nativeCurrent = null;
            for (int index = 0; index < mappings.length(); index++) {
                JSONObject mapping = mappings.getJSONObject(index);
                JSONObject old = bykey.get(mapping.getString("key"));
                JSONObject replacement = old == null ? new JSONObject() : new JSONObject(old.toString());
                replacement.put("name", mapping.getString("key"))
                        .put("last_position", mapping.optLong("positionMs"));
                bykey.put(mapping.getString("key"), replacement);
                // Example: A with no position, B with 1000 updated at 5, and C with 2000 updated
                // at 3 gives B; A has no position and C is older.
                if (mapping.optLong("positionMs") > 0 && (nativeCurrent == null
                        || mapping.optLong("updatedAt") > nativeCurrent.optLong("updatedAt"))) {
                    nativeCurrent = mapping;
                }
            }
            JSONArray merged = new JSONArray();
            for (JSONObject item : bykey.values()) {
                merged.put(item);
            }
            // The merged array is written even when no mapping has a position; the series and
            // screen change only after a successful commit with a chosen mapping.
            if (!preferences.edit().putString(nativeKey, merged.toString()).commit() || nativeCurrent == null) {
                return;
            }
            int currentSeason = nativeCurrent.getInt("seasonPosition");
            int currentEpisode = nativeCurrent.getInt("episodePosition");
            Object currentSeries = field(activity, "currentSeries");
            Class<?> realmController = Class.forName("com.milerix.ultra.helper.RealmController");
            // RealmController's static "with" method is called through reflection, and its realm
            // field supplies the instance used for the transaction.
            Object realm = field(call(realmController, "with"), "realm");
            Class<?> transaction = Class.forName("io.realm.Realm$Transaction");
            Object adapter = Proxy.newProxyInstance(transaction.getClassLoader(), new Class<?>[] {transaction},
                    (proxy, method, args) -> {
                        // Same profile check as in catalogLoaded, made when the transaction body
                        // runs.
                        if (!"execute".equals(method.getName()) || !owner.equals(owner(activity))) {
                            return null;
                        }
                        call(currentSeries, "setSeason_pos", currentSeason);
                        call(currentSeries, "setEpisode_pos", currentEpisode);
                        call(currentSeries, "setIs_recent", true);
                        return null;
                    });
            call(realm, "executeTransaction", adapter);
            // Only update the screen if the active profile did not change meanwhile.
            if (!owner.equals(owner(activity))) {
                return;
            }
            // seasonPosition is used directly as an index into seasonModelList; an index out of
            // range throws and is swallowed, which skips the screen update.
            Object selected = seasons.get(currentSeason);
            List<?> episodeModels = (List<?>) call(selected, "getEpisodeModels");
            String season = text(selected, "getName");
            // The activity's fields are set before the adapters and lists are told, so any code
            // they trigger reads the new season and episode positions.
            putField(activity, "pre_season_pos", currentSeason);
            putField(activity, "season_pos", currentSeason);
            putField(activity, "episode_pos", currentEpisode);
            putField(activity, "season_name", season);
            putField(activity, "episodeModels", episodeModels);
            call(field(activity, "episodeAdapter"), "setEpisodeModels", episodeModels, season);
            call(field(activity, "seasonAdapter"), "setSelectedItem", currentSeason);
            call(field(activity, "season_list"), "setSelectedPosition", currentSeason);
            call(field(activity, "episode_list"), "scrollToPosition", currentEpisode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Always returns the intent's "dravebex.open.saved" flag. A position is only written when the URI
     * maps to a saved resume or favourite record of the current profile.
     */
    public static boolean savePlayback(Activity activity, Intent intent, int index, long position, long duration) {
        String owner = intent.getStringExtra(PREFIX + "profile");
        if (owner == null || !owner.equals(owner(activity))) {
            return intent.getBooleanExtra("dravebex.open.saved", false);
        }
        String uri = intent.getStringExtra(PREFIX + "uri");
        ArrayList<String> urls = intent.getStringArrayListExtra(PREFIX + "urls");
        if (urls != null && index >= 0 && index < urls.size()) {
            uri = urls.get(index);
        }
        // Resume records are tried first. The second pass finds favourites with no resume entry,
        // because record() in resume mode finds a favourite only once an override holds a
        // position.
        JSONObject record = byUri(activity, owner, uri, true);
        if (record == null) {
            record = byUri(activity, owner, uri, false);
        }
        if (record != null) {
            try {
                // Positions are saved as overrides keyed by the matched record's kind and id,
                // clamped at zero.
                override(activity, owner, record.optString("kind"), record.optString("id"),
                        "positionMs", Math.max(0, position));
            } catch (Exception ignored) {
            }
        }
        return intent.getBooleanExtra("dravebex.open.saved", false);
    }

    /**
     * Opens a PIN dialog unless the profile changed, the activity is finishing, or a dialog is
     * already showing for it. Grants are not checked here. After a correct PIN, the grant joins
     * the activity's set and transferredGrants, the dialog closes and proceed runs.
     */
    private static void prompt(Activity activity, String owner, String grant, Runnable proceed) {
        if (!owner.equals(owner(activity)) || activity.isFinishing()) {
            return;
        }
        AlertDialog current = prompts.get(activity);
        if (current != null && current.isShowing()) {
            return;
        }
        EditText input = new EditText(activity);
        // A numeric password field capped at 16 digits, the same limit configureParentDialog
        // enforces for new PINs.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
        input.setHint("PIN do controle dos pais");
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Controle dos pais")
                .setView(input).setPositiveButton("Continuar", null).setNegativeButton("Cancelar", null)
                .create();
        prompts.put(activity, dialog);
        // The positive button's listener is replaced after show because AlertDialog buttons
        // dismiss on click; this way a wrong PIN keeps the dialog open and shows an error.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Dismisses without proceeding if the active profile changed while the dialog was
            // open.
            if (!owner.equals(owner(activity))) {
                dialog.dismiss();
                return;
            }
            if (!OpenStatePlan.verifyPin(parent(activity, owner), input.getText().toString())) {
                input.setError("PIN incorreto.");
                return;
            }
            Set<String> local = grants.get(activity);
            if (local == null) {
                local = new HashSet<>();
                grants.put(activity, local);
            }
            local.add(grant);
            // elapsedRealtime does not follow wall-clock changes, so the one-minute window cannot
            // be stretched by changing the date.
            transferredGrants.put(grant, SystemClock.elapsedRealtime() + 60000);
            dialog.dismiss();
            proceed.run();
        }));
        dialog.show();
    }

    public static boolean guardVideo(Activity activity, String uri, long resume) {
        return guardPlayback(activity, uri, resume, false);
    }

    public static boolean guardLive(Activity activity, String uri) {
        return guardPlayback(activity, uri, 0, true);
    }

    /**
     * Returns true when playback must wait for a PIN, since a prompt was shown, and false when the
     * caller may play now.
     */
    public static boolean guardPlayback(Activity activity, String uri, long resume, boolean live) {
        return guardPlaybackThen(activity, uri, resume, live, null);
    }

    /**
     * Resolves what is being played: a saved record if one matches, otherwise the URI path, the
     * activity's model fields and Realm. It then decides between an existing grant and a PIN
     * prompt. With no continuation, success replays through the activity's own initialize or
     * playVideo; otherwise the continuation runs.
     */
    private static boolean guardPlaybackThen(Activity activity, String uri, long resume, boolean live,
                                             Runnable continuation) {
        String owner = owner(activity);
        JSONObject gate = parent(activity, owner);
        // A profile without a PIN never blocks playback.
        if (!hasPin(gate)) {
            return false;
        }
        JSONObject record = byUri(activity, owner, uri, true);
        if (record == null) {
            record = byUri(activity, owner, uri, false);
        }
        // The kind is guessed from the activity class name or the kind extra; a matched record's
        // kind replaces this guess below.
        String kind = live ? "live" : (activity.getClass().getName().contains("Series")
                || activity.getClass().getName().contains("Season")
                || "series".equals(activity.getIntent().getStringExtra("dravebex.modern.kind"))
                || "episode".equals(activity.getIntent().getStringExtra("dravebex.modern.kind")) ? "episode" : "vod");
        String mediaId = "";
        String name = "";
        String categoryId = "";
        String categoryName = "";
        JSONObject parental = new JSONObject();
        if (record != null) {
            kind = record.optString("kind");
            mediaId = record.optString("id");
            name = record.optString("name");
            categoryId = record.optString("category");
            parental = record.optJSONObject("parental");
            if (parental == null) {
                parental = new JSONObject();
            }
        } else {
            // Without a record, the id is the last path segment without its extension: the path
            // "/a/b/123.mkv" gives "123". A null or malformed URI throws, leaving the id empty and
            // skipping the lookups below.
            boolean parsed = false;
            try {
                String path = new URI(uri).getPath();
                mediaId = path.substring(path.lastIndexOf('/') + 1);
                if (mediaId.contains(".")) {
                    mediaId = mediaId.substring(0, mediaId.lastIndexOf('.'));
                }
                parsed = true;
            } catch (Exception ignored) {
                mediaId = "";
            }
            // Without a parsable URI the identity stays empty.
            if (parsed) {
                Object current = null;
                // The first non-null value among these candidate fields is used; fields the
                // activity lacks throw and are skipped.
                for (String fieldName : new String[] {"selectedChannel", "channel", "currentChannel",
                        "epgChannel", "movieModel", "seriesModel"}) {
                    try {
                        current = field(activity, fieldName);
                        if (current != null) {
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (current == null) {
                    // Falls back to a Realm lookup by the parsed id when the activity holds no
                    // model.
                    current = nativeLookup(kind, mediaId);
                }
                if (current != null) {
                    name = text(current, "getName");
                    categoryId = text(current, "getCategory_id");
                    categoryName = text(current, "getCategory_name");
                }
                if ("episode".equals(kind)) {
                    // The series name comes from the intent extra, then from the activity's
                    // series_name field, then "" if that field is missing.
                    String series = activity.getIntent().getStringExtra(PREFIX + "series");
                    if (series == null) {
                        try {
                            series = String.valueOf(field(activity, "series_name"));
                        } catch (Exception ignored) {
                            series = "";
                        }
                    }
                    try {
                        parental.put("seriesName", series);
                        // seriesId comes from the activity's field; when that field is missing, it
                        // comes from the one SeriesModel with exactly this name, if there is
                        // exactly one.
                        try {
                            parental.put("seriesId", String.valueOf(field(activity, "series_id")));
                        } catch (Exception ignored) {
                            Object parentSeries = nativeByName("SeriesModel", series);
                            if (parentSeries != null) {
                                parental.put("seriesId", text(parentSeries, "getSeries_id"));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // For playlist profiles with no record, the parsed id is replaced by the source identity.
        // An episode's seriesId becomes a hash of the parent category and the lower-cased series
        // name, and is removed when no unique series with a category is found.
        if (record == null && isM3u(activity, owner)) {
            try {
                JSONObject source = OpenStatePlan.sourceIdentity(true, kind, mediaId, uri, name, categoryId, categoryName);
                mediaId = source.optString("id");
                categoryId = source.optString("category");
                if ("episode".equals(kind)) {
                    String series = parental.optString("seriesName");
                    Object parentSeries = nativeByName("SeriesModel", series);
                    String parentCategory = parentSeries == null ? "" : text(parentSeries, "getCategory_name");
                    if (!series.isEmpty() && !parentCategory.isEmpty()) {
                        parental.put("seriesId", OpenStatePlan.hash(parentCategory + "\n"
                                + series.toLowerCase(Locale.US)));
                    } else {
                        parental.remove("seriesId");
                    }
                }
            } catch (Exception ignored) {
                mediaId = "";
                categoryId = "";
                parental.remove("seriesId");
            }
        }
        // An incomplete identity counts as locked while any item or category lock exists.
        JSONObject categories = gate.optJSONObject("categories");
        JSONObject items = gate.optJSONObject("items");
        boolean unidentified = (("episode".equals(kind) && parental.optString("seriesId").isEmpty())
                || name.isEmpty())
                && ((items != null && items.length() > 0)
                || (categories != null && categories.length() > 0));
        // Example: an episode with no seriesId, in a profile that has any item lock, prompts even
        // if requiresPin would allow it.
        if (!unidentified
                && !OpenStatePlan.requiresPin(gate, kind, mediaId, name, categoryId, categoryName, parental)) {
            return false;
        }
        // Grants are per profile and per exact URI string, so another URL for the same title asks
        // again.
        String grant = owner + "\n" + uri;
        Set<String> local = grants.get(activity);
        if (local != null && local.contains(grant)) {
            return false;
        }
        Long transferred = transferredGrants.get(grant);
        // A grant that has not expired is copied into this activity's set, so later checks here no
        // longer depend on the clock.
        if (transferred != null && transferred >= SystemClock.elapsedRealtime()) {
            if (local == null) {
                local = new HashSet<>();
                grants.put(activity, local);
            }
            local.add(grant);
            return false;
        }
        // True is returned right away; playback starts later, from the callback, once the PIN is
        // accepted.
        prompt(activity, owner, grant, () -> {
            try {
                if (continuation != null) {
                    continuation.run();
                } else {
                    // The modern player re-runs its own initializer.
                    if (activity.getClass().getName().equals("com.dravebex.modern.DravebexModernPlayerActivity")) {
                        Method method = activity.getClass().getDeclaredMethod("initialize");
                        method.setAccessible(true);
                        method.invoke(activity);
                    } else {
                        Method play = live
                                ? activity.getClass().getDeclaredMethod("playVideo", String.class)
                                : activity.getClass().getDeclaredMethod("playVideo", String.class, long.class);
                        play.setAccessible(true);
                        if (live) {
                            play.invoke(activity, uri);
                        } else {
                            // The resume position is looked up again when the PIN is accepted,
                            // with the position passed in as the fallback.
                            play.invoke(activity, uri, resume(activity, uri, resume));
                        }
                    }
                }
            } catch (Exception ignored) {
                Toast.makeText(activity, "Não foi possível iniciar o vídeo.", Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }

    /**
     * Chooses the model class and id field by kind: live uses EPGChannel and stream_id, series
     * uses SeriesModel and series_id, episode uses EpisodeModel and id, and anything else uses
     * MovieModel and stream_id. Returns the first match, or null on no match or any failure.
     */
    private static Object nativeLookup(String kind, String id) {
        try {
            String model = "live".equals(kind) ? "EPGChannel"
                    : ("series".equals(kind) ? "SeriesModel"
                    : ("episode".equals(kind) ? "EpisodeModel" : "MovieModel"));
            String field = "series".equals(kind) ? "series_id"
                    : ("episode".equals(kind) ? "id" : "stream_id");
            Object realm = field(call(Class.forName("com.milerix.ultra.helper.RealmController"), "with"), "realm");
            Object query = call(realm, "where", Class.forName("com.milerix.ultra.models." + model));
            query = call(query, "equalTo", field, id);
            return call(query, "findFirst");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A profile counts as a playlist profile exactly when its profile object has a non-empty
     * playlistUrl.
     */
    private static boolean isM3u(Context context, String owner) {
        JSONObject account = account(context, owner);
        JSONObject profile = account == null ? null : account.optJSONObject("profile");
        return profile != null && !profile.optString("playlistUrl").isEmpty();
    }

    /**
     * Same guard as playback, but once the PIN is accepted it opens the chosen external player
     * method instead of playVideo. The resume position is 0, and a true return means the caller
     * waits.
     */
    public static boolean guardExternal(Activity activity, String uri, String subtitle, String title,
                                        boolean mxPlayer) {
        return guardPlaybackThen(activity, uri, 0, false, () -> {
            try {
                // MX Player also takes the title; VLC does not.
                Method external = mxPlayer
                        ? activity.getClass().getDeclaredMethod("externalMXplayer", String.class,
                        String.class, String.class)
                        : activity.getClass().getDeclaredMethod("externalvlcplayer", String.class,
                        String.class);
                external.setAccessible(true);
                if (mxPlayer) external.invoke(activity, uri, subtitle, title);
                else external.invoke(activity, uri, subtitle);
            } catch (Exception ignored) {
                Toast.makeText(activity, "Não foi possível abrir o player selecionado.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns a match only when exactly one model has this exact name; zero or several matches
     * give null, as does a result that is not a List.
     */
    private static Object nativeByName(String model, String name) {
        try {
            Object realm = field(call(Class.forName("com.milerix.ultra.helper.RealmController"), "with"), "realm");
            Object query = call(realm, "where", Class.forName("com.milerix.ultra.models." + model));
            query = call(query, "equalTo", "name", name);
            Object results = call(query, "findAll");
            return results instanceof List<?> && ((List<?>) results).size() == 1 ? ((List<?>) results).get(0) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Guards only a player that has started, has no player object yet and is not casting; it reads
     * currentUri and position from the activity. Any failure returns false, which does not block.
     */
    public static boolean guardInitialize(Activity activity) {
        try {
            if (!Boolean.TRUE.equals(field(activity, "started")) || field(activity, "player") != null
                    || Boolean.TRUE.equals(field(activity, "casting"))) {
                return false;
            }
            return guardPlayback(activity, String.valueOf(field(activity, "currentUri")),
                    ((Number) field(activity, "position")).longValue(),
                    "live".equals(activity.getIntent().getStringExtra("dravebex.modern.kind")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Guards the item delta steps away: index 3 with delta -1 checks urls[2]. A target outside the
     * list returns false without guarding; after a PIN, moveEpisode is called with the same delta.
     */
    public static boolean guardMove(Activity activity, int delta) {
        try {
            List<?> items = (List<?>) field(activity, "urls");
            int target = ((Number) field(activity, "index")).intValue() + delta;
            if (items == null || target < 0 || target >= items.size()) {
                return false;
            }
            String uri = String.valueOf(items.get(target));
            return guardPlaybackThen(activity, uri, 0,
                    "live".equals(activity.getIntent().getStringExtra("dravebex.modern.kind")), () -> {
                        try {
                            Method move = activity.getClass().getDeclaredMethod("moveEpisode", int.class);
                            move.setAccessible(true);
                            move.invoke(activity, delta);
                        } catch (Exception ignored) {
                            Toast.makeText(activity, "Não foi possível trocar o vídeo.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Applies only to profiles with a parental entry. Without a PIN, the host's lock dialog passes
     * on its own, posted so it runs after the current call on the UI thread. With a PIN, the OK
     * button reports empty input as OnPutPinCode, a correct PIN as OnPinCorrect after dismissing,
     * and a wrong PIN as OnPinIncorrect, then clears the field.
     */
    public static void configureLockDialog(Object dialog) {
        try {
            Context context = (Context) call(dialog, "getContext");
            String owner = owner(context);
            JSONObject parental = parent(context, owner);
            if (parental == null) {
                return;
            }
            EditText input = (EditText) field(dialog, "et_pass");
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
            if (!hasPin(parental)) {
                // Without a local PIN the legacy lock dialog passes at once.
                input.post(() -> {
                    try {
                        if (owner.equals(owner(context))) {
                            call(dialog, "dismiss");
                            call(field(dialog, "listener"), "OnPinCorrect");
                        }
                    } catch (Exception ignored) {
                    }
                });
                return;
            }
            Button confirm = (Button) field(dialog, "btn_ok");
            confirm.setOnClickListener(view -> {
                try {
                    Object listener = field(dialog, "listener");
                    if (!owner.equals(owner(context))) {
                        call(dialog, "dismiss");
                        return;
                    }
                    if (input.getText().toString().isEmpty()) {
                        call(listener, "OnPutPinCode");
                    } else if (OpenStatePlan.verifyPin(parent(context, owner), input.getText().toString())) {
                        call(dialog, "dismiss");
                        call(listener, "OnPinCorrect");
                    } else {
                        call(listener, "OnPinIncorrect");
                        input.setText("");
                    }
                } catch (Exception ignored) {
                    input.setError("Não foi possível verificar o PIN.");
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears errors on all three password fields. It returns true only when the profile has a
     * parental entry and every field is found, and false otherwise.
     */
    public static boolean parentTextChanged(Object dialog) {
        try {
            Context context = (Context) call(dialog, "getContext");
            String owner = owner(context);
            JSONObject parental = parent(context, owner);
            if (parental == null) {
                return false;
            }
            for (String name : new String[] {"et_password", "et_new_password", "et_confirm_password"}) {
                ((EditText) field(dialog, name)).setError(null);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Replaces the host's change-PIN flow for profiles with a parental entry. The checks run in
     * this order: the current PIN (only if one exists), a new PIN of 4 to 16 digits, then the
     * matching confirmation. A new random salt is hashed, pinHash becomes hash(salt + "\n" + pin),
     * and the result is saved through saveSection.
     */
    public static void configureParentDialog(Object dialog) {
        try {
            Context context = (Context) call(dialog, "getContext");
            String owner = owner(context);
            JSONObject parental = parent(context, owner);
            if (parental == null) {
                return;
            }
            EditText current = (EditText) field(dialog, "et_password");
            EditText replacement = (EditText) field(dialog, "et_new_password");
            EditText confirmation = (EditText) field(dialog, "et_confirm_password");
            for (EditText input : new EditText[] {current, replacement, confirmation}) {
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
            }
            if (!hasPin(parental)) {
                current.setHint("Sem PIN anterior — deixe vazio");
            }
            Button confirm = (Button) field(dialog, "btn_ok");
            confirm.setOnClickListener(view -> {
                try {
                    // A profile switch while the dialog is open closes it without saving.
                    if (!owner.equals(owner(context))) {
                        call(dialog, "dismiss");
                        return;
                    }
                    if (hasPin(parent(context, owner))
                            && !OpenStatePlan.verifyPin(parent(context, owner), current.getText().toString())) {
                        current.setError("PIN incorreto.");
                        return;
                    }
                    String pin = replacement.getText().toString();
                    if (!pin.matches("[0-9]{4,16}")) {
                        replacement.setError("Use de 4 a 16 números.");
                        return;
                    }
                    if (!pin.equals(confirmation.getText().toString())) {
                        confirmation.setError("Os PINs não coincidem.");
                        return;
                    }
                    JSONObject parents = new JSONObject(section(context, "parents").toString());
                    // The parental entry is re-read when the button is clicked and copied, so its
                    // other fields, such as adultCategories and locks, survive the change.
                    JSONObject value = new JSONObject(parent(context, owner).toString());
                    byte[] salt = new byte[16];
                    new SecureRandom().nextBytes(salt);
                    String nextSalt = OpenStatePlan.hash(Arrays.toString(salt));
                    value.put("salt", nextSalt).put("pinHash", OpenStatePlan.hash(nextSalt + "\n" + pin));
                    parents.put(owner, value);
                    saveSection(context, "parents", parents);
                    Toast.makeText(context, "PIN alterado.", Toast.LENGTH_SHORT).show();
                    call(dialog, "dismiss");
                } catch (Exception ignored) {
                    replacement.setError("Não foi possível salvar o PIN.");
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a "saved titles" side-menu entry with position 60002, which settingSelected handles,
     * but only when the profile has extra saved records. A missing icon resolves to 0. It returns
     * a new list, or the original list on any failure.
     */
    public static List<?> appendSettings(Activity activity, List<?> items) {
        if (!hasSavedExtras(activity)) {
            return items;
        }
        try {
            List<Object> next = new ArrayList<>(items);
            Class<?> menu = Class.forName("com.milerix.ultra.apps.SideMenu");
            Constructor<?> constructor = menu.getConstructor(String.class, int.class, int.class);
            int icon = activity.getResources().getIdentifier("image_playlist", "drawable", activity.getPackageName());
            next.add(constructor.newInstance("Títulos salvos", 60002, icon));
            return next;
        } catch (Exception ignored) {
            return items;
        }
    }

    /**
     * Catchup records of any key, and episode records stored under favorite_ keys, are the ones
     * shown in the saved-titles list.
     */
    private static boolean extra(String key, JSONObject record) {
        return "catchup".equals(record.optString("kind"))
                || ("episode".equals(record.optString("kind")) && key.startsWith("favorite_"));
    }

    /**
     * True as soon as one record of the active profile passes extra; an empty records section
     * gives false.
     */
    private static boolean hasSavedExtras(Context context) {
        String owner = owner(context);
        JSONObject records = section(context, "records");
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = records.optJSONObject(key);
            if (record != null && owner.equals(record.optString("iboProfile")) && extra(key, record)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the selection was handled here. Position 60002 opens the saved list.
     * Position 20, for a profile with a PIN, asks for the PIN and then offers the adult-category
     * toggle. Everything else is left to the host.
     */
    public static boolean settingSelected(Activity activity, Object item, Boolean selected) {
        if (!Boolean.TRUE.equals(selected)) {
            return false;
        }
        try {
            int position = ((Number) call(item, "getPosition")).intValue();
            if (position == 60002) {
                showSaved(activity);
                return true;
            }
            if (position != 20) {
                return false;
            }
            String owner = owner(activity);
            JSONObject parental = parent(activity, owner);
            if (!hasPin(parental)) {
                return false;
            }
            // prompt does not consult grants, so this asks for the PIN every time; the fixed grant
            // key only ends up in the grant sets.
            prompt(activity, owner, "parental_settings", () -> {
                String[] options = {"Ativado", "Desativado"};
                boolean current = parent(activity, owner).optBoolean("adultCategories");
                new AlertDialog.Builder(activity).setTitle("Bloquear categorias adultas")
                        .setSingleChoiceItems(options, current ? 0 : 1, (dialog, index) -> {
                            try {
                                JSONObject parents = new JSONObject(section(activity, "parents").toString());
                                parents.getJSONObject(owner).put("adultCategories", index == 0);
                                saveSection(activity, "parents", parents);
                                dialog.dismiss();
                            } catch (Exception ignored) {
                                Toast.makeText(activity, "Não foi possível salvar.", Toast.LENGTH_LONG).show();
                            }
                        }).setNegativeButton("Voltar", null).show();
            });
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Lists the profile's extra records, resolved through record() so hidden favourites drop out.
     * Entries are deduplicated by kind and id, with a later key replacing the value in the first
     * one's place, and sorted by name ignoring case. Episodes get season and episode numbers:
     * "Name · T2 E5".
     */
    private static void showSaved(Activity activity) {
        String owner = owner(activity);
        JSONObject records = section(activity, "records");
        LinkedHashMap<String, JSONObject> values = new LinkedHashMap<>();
        Iterator<String> keys = records.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = records.optJSONObject(key);
            if (record != null && owner.equals(record.optString("iboProfile")) && extra(key, record)) {
                JSONObject resolved = record(activity, owner, record.optString("kind"), record.optString("id"),
                        record.optString("directUrl"), key.startsWith("resume_"));
                if (resolved != null) {
                    values.put(record.optString("kind") + "\n" + record.optString("id"), resolved);
                }
            }
        }
        ArrayList<JSONObject> rows = new ArrayList<>(values.values());
        Collections.sort(rows, (left, right) -> left.optString("name").compareToIgnoreCase(right.optString("name")));
        String[] labels = new String[rows.size()];
        for (int index = 0; index < rows.size(); index++) {
            JSONObject row = rows.get(index);
            labels[index] = row.optString("name") + ("episode".equals(row.optString("kind"))
                    ? " · T" + row.optInt("season") + " E" + row.optInt("episode")
                    : ("catchup".equals(row.optString("kind")) ? " · Programa gravado" : ""));
        }
        // The labels are built first, but an empty list shows a toast instead of an empty dialog.
        if (rows.isEmpty()) {
            Toast.makeText(activity, "Nenhum título salvo neste perfil.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Títulos salvos")
                .setItems(labels, (dialog, index) -> savedOptions(activity, owner, rows.get(index)))
                .setNegativeButton("Voltar", null).show();
    }

    /**
     * Looks up the resume position through record(), overrides included. The first choice
     * continues from it (or plays from 0 when there is none), and the second always starts at 0.
     */
    public static void savedOptions(Activity activity, String owner, JSONObject record) {
        JSONObject resolved = record(activity, owner, record.optString("kind"), record.optString("id"),
                record.optString("directUrl"), true);
        long position = resolved == null ? 0 : resolved.optLong("positionMs");
        new AlertDialog.Builder(activity).setTitle(record.optString("name"))
                .setItems(new String[] {position > 0 ? "Continuar assistindo" : "Assistir", "Assistir do início"},
                        (dialog, index) -> launchSaved(activity, owner, record, index == 0 ? position : 0))
                .setNegativeButton("Voltar", null).show();
    }

    /**
     * Builds the title's URI and checks requiresPin with the record's own parental data and an
     * empty category name. An unlocked title starts the player with the extras that importedResume
     * and savePlayback read back. After a PIN, the method calls itself again and then finds the
     * grant in the activity's set. Failures show a toast.
     */
    public static void launchSaved(Activity activity, String owner, JSONObject record, long position) {
        if (!owner.equals(owner(activity))) {
            return;
        }
        try {
            JSONObject accountValue = account(activity, owner);
            String uri = uriFor(accountValue, record);
            String grant = owner + "\n" + uri;
            Set<String> local = grants.get(activity);
            if (OpenStatePlan.requiresPin(parent(activity, owner), record.optString("kind"), record.optString("id"),
                    record.optString("name"), record.optString("category"), "",
                    record.optJSONObject("parental")) && (local == null || !local.contains(grant))) {
                prompt(activity, owner, grant, () -> launchSaved(activity, owner, record, position));
                return;
            }
            Intent intent = new Intent().setClassName(activity.getPackageName(),
                    "com.dravebex.modern.DravebexModernPlayerActivity");
            intent.putExtra(PREFIX + "uri", uri).putExtra(PREFIX + "title", record.optString("name"))
                    .putExtra(PREFIX + "profile", owner)
                    .putExtra(PREFIX + "kind", record.optString("kind"))
                    .putExtra(PREFIX + "position", Math.max(0, position)).putExtra("dravebex.open.saved", true);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "Não foi possível abrir este título salvo.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the projected plan, rebuilding the record index when the projection changed.
     */
    private static JSONObject dravebexIndexedPlan() {
        JSONObject current = dravebexProjectedPlan();
        // Identity comparison: the index is rebuilt only when view returns a different object than
        // the one last indexed, so an unchanged projection costs one call.
        if (current != dravebexProjectedIndexPlan) {
            indexRecords();
            current = dravebexProjectedIndexPlan;
        }
        return current;
    }

    /**
     * The projection is computed from the application context and the stored plan; it may be null,
     * which indexRecords handles by leaving the index empty.
     */
    private static JSONObject dravebexProjectedPlan() {
        return PanelStateProjectionAccess.view(application, plan);
    }
}
