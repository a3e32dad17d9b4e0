package com.fenlevio.tuneinpunjabi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
