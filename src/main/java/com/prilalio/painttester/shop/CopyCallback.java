/*
 * Receives the outcome of a DbCopier run: success, or the exception behind a failure.
 */
package com.prilalio.painttester.shop;

interface CopyCallback {
	void onCopied();

	void onError(Exception e);
}
