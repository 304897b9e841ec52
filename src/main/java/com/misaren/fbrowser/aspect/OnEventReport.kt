/*
 * A marker kept at runtime whose id ActivityAspect reports as an analytics event after the marked
 * method runs.
 */
package com.misaren.fbrowser.aspect

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnEventReport(val id: String)
