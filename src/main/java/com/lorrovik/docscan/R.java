package com.lorrovik.docscan;

public final class R {
    private R() {}
}
