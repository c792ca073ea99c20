/*
 * Declares an empty final class with no fields or methods.
 */
package com.qualadex.android.fragment;

public final class M0 {
}
