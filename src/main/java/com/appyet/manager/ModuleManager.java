/*
 * Loads the module list once, in the constructor, from the raw JSON array resource, keeping the
 * array's order; any read or parse failure becomes an IllegalStateException, so construction
 * either gives every module or fails. getModule returns the first module with a matching id, or
 * null.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.learn.english.in.nepali.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The app's modules, read from res/raw/modules.json. */
public class ModuleManager {
    public final List<Module> modules = new ArrayList<>();

    public ModuleManager(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.modules)) {
            // The "\\A" delimiter makes the scanner return the whole stream as one token.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Module module = new Module();
                module.id = o.getLong("id");
                module.type = o.getString("type");
                module.name = o.getString("name");
                // url and icon_url are optional and default to null, while a missing id, type or
                // name makes getLong or getString throw.
                module.url = o.optString("url", null);
                module.iconUrl = o.optString("icon_url", null);
                modules.add(module);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("res/raw/modules.json", ex);
        }
    }

    public Module getModule(long id) {
        for (Module module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        return null;
    }
}
