/*
 * Unchecked exception for shop setup and URL-building failures, optionally wrapping a cause, so
 * callers need not declare it.
 */
package com.prilalio.painttester.shop;

class ShopException extends RuntimeException {
    public ShopException(String message) {
        super(message);
    }

    public ShopException(String message, Throwable error) {
        super(message, error);
    }
}
