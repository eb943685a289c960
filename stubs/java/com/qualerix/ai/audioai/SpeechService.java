/*
 * Stand-in for the speech service on the glasses (the offline recognizer is not part of this
 * project). It takes the broadcasts the instruction SDK sends (set_wt_words, clear_vt_words,
 * control_help_layer, set_white_package), keeps the words per action key together with the
 * language they were registered in, answers the server language query as a ContentProvider, and
 * "recognizes" a phrase that the runner or a test speaks: the phrase goes as offline_order to the
 * action key that registered it in the current language, and nowhere if none did.
 * Install it with Robolectric.setupContentProvider(SpeechService.class, SpeechService.AUTHORITY).
 */
package com.qualerix.ai.audioai;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpeechService extends ContentProvider {
    public static final String AUTHORITY = "com.qualerix.ai.glass.instruct.server.status";
    private static final String TAG = "SpeechService";
    private static final String COMMAND_ACTION = "com.qualerix.ai.audioai.offline.command";
    private static final String PACKAGE_ACTION = "com.qualerix.ai.accessibility.instruct.command";

    private static SpeechService instance;

    /** action key -> {language, name, pinyin} of each word */
    private final Map<String, List<String[]>> words = new LinkedHashMap<>();
    private String language = "en";
    private String whitePackage;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCommand(intent);
        }
    };

    @Override
    public boolean onCreate() {
        IntentFilter filter = new IntentFilter(COMMAND_ACTION);
        filter.addAction(PACKAGE_ACTION);
        filter.addCategory(Intent.CATEGORY_INFO);
        getContext().registerReceiver(receiver, filter);
        instance = this;
        return true;
    }

    /** Sets the language the service recognizes and reports ("zh", "en", ...). */
    public static synchronized void setLanguage(String lang) {
        instance.language = lang;
    }

    /**
     * Recognizes a phrase: its words' name, or their pinyin, spoken in the current language.
     * Returns the action key it was sent to, or null when no one registered it.
     */
    public static synchronized String speak(String phrase) {
        for (Map.Entry<String, List<String[]>> entry : instance.words.entrySet()) {
            for (String[] word : entry.getValue()) {
                if (word[0].equals(instance.language)
                        && (phrase.equals(word[1]) || phrase.equalsIgnoreCase(word[2]))) {
                    Intent intent = new Intent(entry.getKey()).putExtra("offline_order", word[1]);
                    if (instance.whitePackage != null) {
                        intent.setPackage(instance.whitePackage);
                    }
                    Log.i(TAG, "recognized " + word[1] + " -> " + entry.getKey());
                    instance.getContext().sendBroadcast(intent);
                    return entry.getKey();
                }
            }
        }
        Log.i(TAG, "not registered: " + phrase);
        return null;
    }

    /** The service restarts: it forgets all words and tells the apps it is ready. */
    public static synchronized void restart() {
        instance.words.clear();
        instance.getContext().sendBroadcast(new Intent("com.qualerix.ai.audioai.server.command")
                .putExtra("server_cmd", "server_ready"));
    }

    private synchronized void onCommand(Intent intent) {
        String command = intent.getStringExtra("ITENT_COMMAND");
        Log.i(TAG, "command " + command);
        if ("set_white_package".equals(command)) {
            whitePackage = intent.getStringExtra("white_package");
        } else if ("set_wt_words".equals(command)) {
            JsonObject json = JsonParser.parseString(intent.getStringExtra("WordsContent")).getAsJsonObject();
            List<String[]> list = new ArrayList<>();
            if (json.has("atWords")) {
                for (JsonElement element : json.getAsJsonArray("atWords")) {
                    JsonObject word = element.getAsJsonObject();
                    list.add(new String[]{language, word.get("name").getAsString(),
                            word.has("pinYin") ? word.get("pinYin").getAsString() : null});
                }
            }
            words.put(json.get("actionKey").getAsString(), list);
        } else if ("clear_vt_words".equals(command)) {
            words.remove(intent.getStringExtra("RemoveId"));
        } else if ("control_help_layer".equals(command)) {
            getContext().sendBroadcast(new Intent("com.qualerix.ai.instruct.help.layer")
                    .putExtra("show_state", intent.getBooleanExtra("CommandShow", false)));
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"contentName", "contentValue"});
        if (selectionArgs == null || "server_language".equals(selectionArgs[0])) {
            cursor.addRow(new Object[]{"server_language", language});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
