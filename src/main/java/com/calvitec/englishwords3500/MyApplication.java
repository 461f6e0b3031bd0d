/*
 * Runs at each process start: it initialises the DBWorker singleton with the application context,
 * parses the dictionaries, and then sets up the shared image loader that other classes reach
 * through the static fields. The init call must come first because parseDictionaries works on the
 * singleton that init prepares.
 */
package com.calvitec.englishwords3500;

import android.app.Application;

import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class MyApplication extends Application {
    public static ImageLoader imageLoader;
    public static ImageLoaderConfiguration imageLoaderConfig;
    public static BaseActivity currentActivity;
    public static int DATABASE_VERSION = 2;
    public static boolean isDownloadingByFree = false;
    @Override
    public void onCreate() {
        super.onCreate();
        DBWorker.getInstance().init(getApplicationContext());

        // The first-launch flag chooses the argument for parseDictionaries: true only on the first
        // run. The flag is then stored as false, so every later start takes the else branch.
        if (SettingsManager.isValue(getApplicationContext(), SettingsManager.TAG_FIRST_LAUNCH))      {
            DBWorker.getInstance().parseDictionaries(true);
            SettingsManager.setValue(getApplicationContext(), SettingsManager.TAG_FIRST_LAUNCH, false);
        } else {
            DBWorker.getInstance().parseDictionaries(false);
        }

        // The directory is created here when it is absent, before UnlimitedDiscCache is built over
        // it.
        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
        if (!cacheDir.exists())
            cacheDir.mkdir();
        // Global configuration
        imageLoader = ImageLoader.getInstance();
        // Uses five loader threads, one step below normal priority, and a memory cache of
        // 5*1024*1024 = 5242880 bytes, while the disc cache has no size limit.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY-1)
                .memoryCacheSize(5*1024*1024)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .build();
        imageLoader.init(imageLoaderConfig); // global config for all UIL requests
    }

}
