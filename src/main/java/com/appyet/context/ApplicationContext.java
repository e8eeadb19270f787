/*
 * Builds the app's shared state once per process. Fresco is set up first. The managers are then
 * created in dependency order and kept in public fields, which screens reach through
 * getApplicationContext.
 */
package com.appyet.context;

import android.app.Application;
import android.net.Uri;
import android.view.View;

import com.appyet.manager.ForumInstaller;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ThemeManager;
import com.appyet.view.BottomBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.learn.english.in.nepali.R;

/** The application object: creates and holds the managers that every screen reaches. */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public Settings settings;
    /**
     * The same object as settings, under a second name.
     */
    public Settings menuSettings;
    public ForumManager forumManager;
    public ForumInstaller forumInstaller;
    public ForumSession forumSession;
    public ModuleManager moduleManager;
    public ViewTracker viewTracker;
    /** Set by MainActivity. */
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Pure-Java image pipeline settings, so images load where Fresco's native code is missing.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Runs before any screen can inflate an image view.
        Fresco.initialize(this, config, null, false);

        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        menuSettings = settings;
        // moduleManager must exist before forumManager, which takes it as an argument.
        moduleManager = new ModuleManager(this);
        forumManager = new ForumManager(this, moduleManager);
        forumInstaller = new ForumInstaller(this);
        forumSession = new ForumSession();
        viewTracker = new ViewTracker();
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The thumbnail URL for a media file's name, from the thumbnail_url_format setting. */
    public String getThumbnailUrl(String name) {
        // The name is percent-encoded and put into the format's placeholder; for example, "my
        // clip.mp4" becomes "my%20clip.mp4".
        return String.format(getString(R.string.thumbnail_url_format), Uri.encode(name));
    }
}
