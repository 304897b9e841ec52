package com.misaren.fbrowser.data.model

/**
 * A website row: its name, url and, when stored, the icon's image bytes.
 */
class WebsiteEntity(val name: String, val url: String, val icon: ByteArray?)
