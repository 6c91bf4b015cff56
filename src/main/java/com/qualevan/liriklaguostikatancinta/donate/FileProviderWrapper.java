/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
