package com.appyet.data;

/** One entry of the app's module list (res/raw/modules.json). */
public class Module {
    public long id;
    /** "forum", "home", "home2", "explore", "media" or "file". */
    public String type;
    public String name;
    /** The forum's XML-RPC endpoint; forum modules only. */
    public String url;
    public String iconUrl;
}
