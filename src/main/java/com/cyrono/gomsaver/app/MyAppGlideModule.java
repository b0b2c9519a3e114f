/*
 * Marks the app's single AppGlideModule so Glide's annotation processor generates the app's Glide
 * API.
 */
package com.cyrono.gomsaver.app;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
