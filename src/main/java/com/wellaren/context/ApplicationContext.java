/*
 * Builds the app-wide state once per process in onCreate: Fresco first, then the settings
 * properties, from which the theme and the forum store's single module are made, then the
 * credential store. Activities reach these public fields by casting getApplicationContext(), which
 * works only when this class is the manifest's application.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.figure.skating.news.R;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.store.CredentialStore;
import com.wellaren.store.ForumStore;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: it reads the settings file (res/raw/settings) and holds the forum store, the
 * credential store and the theme.
 */
public class ApplicationContext extends Application {

    public ForumStore forumStore;
    public CredentialStore credentialStore;
    public ThemeManager themeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Buffer memory chunks need no native library.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());

        // A failed read is only logged; the steps below then use whatever properties were loaded.
        Properties settings = new Properties();
        try (InputStream in = getResources().openRawResource(R.raw.settings)) {
            settings.load(in);
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
        themeManager = new ThemeManager(settings);
        forumStore = new ForumStore(new ForumModule(Long.parseLong(settings.getProperty("ModuleId")), settings.getProperty("ForumUrl")));
        credentialStore = new CredentialStore(this);
    }
}
