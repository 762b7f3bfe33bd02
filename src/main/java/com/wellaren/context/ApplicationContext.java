/*
 * Starts the app's shared services once per process, when the Application is created, and keeps
 * them in public fields that activities and fragments reach by casting getApplicationContext().
 * Fresco is configured and initialised first, then the forum, settings, theme, credential, module,
 * analytics and forum-state objects are built. The forum objects live as long as the process, so
 * every screen sees the same forum manager and the same saved credentials.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.view.BottomBar;

import app.core.common.Analytics;
import app.core.common.ModuleManager;
import app.core.common.Settings;
import app.core.common.ThemeManager;
import app.core.forum.Credentials;
import app.core.forum.ForumManager;
import app.core.forum.ForumState;

/**
 * The application: holds what every screen shares.
 */
public class ApplicationContext extends Application {
    public ForumManager forumManager;
    public Settings settings;
    public ThemeManager themeManager;
    public Credentials credentials;
    public ModuleManager moduleManager;
    public Analytics analytics;
    public ForumState forumState;
    /**
     * onCreate never assigns this field, so it is null until something else sets it.
     */
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java code only: the app ships no native image libraries.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Fresco must be initialised before any Fresco image view is inflated, which is why this
        // runs before any screen is created.
        Fresco.initialize(this, config, null, false);

        forumManager = new ForumManager(this);
        settings = new Settings(this);
        // ThemeManager is built from settings, so settings must be created on the line above it.
        themeManager = new ThemeManager(settings);
        // Credentials keeps what ForumSignInActivity saves after a successful login, for later
        // sign-ins.
        credentials = new Credentials(this);
        moduleManager = new ModuleManager();
        analytics = new Analytics();
        forumState = new ForumState();
    }
}
