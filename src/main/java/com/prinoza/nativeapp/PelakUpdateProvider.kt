/*
 * Subclasses FileProvider without adding behaviour, under its own class name.
 */
package com.prinoza.nativeapp

import androidx.core.content.FileProvider

internal class PelakUpdateProvider : FileProvider()
