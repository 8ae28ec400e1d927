/*
 * Stand-in for UMP's form error: why a form could not be shown.
 */
package com.google.android.ump;

public final class FormError {
    final String message;

    FormError(String message) { this.message = message; }
}
