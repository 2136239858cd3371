/*
 * Declares an abstract ContentProvider base with a private per-thread Boolean flag.
 */
package com.mivorio.dev137436.app218649;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
