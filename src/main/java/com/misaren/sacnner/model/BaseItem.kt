/*
 * Shared file metadata for items, Parcelable so instances can travel in Bundles or Intents.
 */
package com.misaren.sacnner.model

import android.os.Parcelable

interface BaseItem: Parcelable {
    val name: String
    val path: String
    val size: Long
    val id: Long
    val dateModified: Long
    val dateAdded: Long
}
