package com.example.passclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
