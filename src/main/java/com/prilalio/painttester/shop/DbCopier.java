/*
 * Base for strategies that produce the database file; subclasses implement copyTo and report
 * through the listener, which may be null.
 */
package com.prilalio.painttester.shop;

import android.content.Context;

import java.io.File;

abstract class DbCopier {
	final Context context;
	CopyCallback listener;

	protected DbCopier(Context context) {
		this.context = context;
	}

	void setListener(CopyCallback listener) {
		this.listener = listener;
	}

	abstract void copyTo(File dbFile);
}
