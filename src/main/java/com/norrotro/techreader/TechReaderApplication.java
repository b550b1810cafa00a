package com.norrotro.techreader;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Initialises Fresco once per process, before any activity inflates a SimpleDraweeView or shares
 * a picture from its cache.
 */
public class TechReaderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
