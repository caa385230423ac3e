/*
 * Abstract ContentProvider base that keeps one Boolean value per thread.
 */
package com.galravik.unitedkingdomradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
