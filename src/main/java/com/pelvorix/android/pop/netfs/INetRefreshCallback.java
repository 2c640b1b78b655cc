/*
 * Empty marker type that listFiles accepts; it declares no methods.
 */
package com.pelvorix.android.pop.netfs;

public interface INetRefreshCallback {
}
