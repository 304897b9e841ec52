/*
 * Runs AspectJ advice after selected methods return. It logs every Activity method whose name
 * starts with "on", reports sign-in and sign-out to the MobclickAgent profile, and sends analytics
 * events for menu-sheet clicks and for methods marked with OnEventReport. Both event advices
 * return early when NetworkUtils reports no connection. The advice reads intercepted arguments by
 * position, so the advised signatures must keep those positions.
 */
package com.misaren.fbrowser.aspect

import com.misaren.fbrowser.data.model.MenuOption
import com.misaren.fbrowser.data.model.User
import com.misaren.fbrowser.utils.ContextHolder
import com.misaren.fbrowser.utils.LogHelper
import com.misaren.fbrowser.utils.NetworkUtils
import com.umeng.analytics.MobclickAgent
import org.aspectj.lang.JoinPoint
import org.aspectj.lang.annotation.After
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature

@Suppress("UnsafeCallOnNullableType")
@Aspect
class ActivityAspect {

    @After("execution(* android.app.Activity.on**(..))")
    fun onActivityMethod(joinPoint: JoinPoint) {
        LogHelper.i("Aspect", "aspect:::" + joinPoint.signature)
    }

    @After("execution(* com.misaren.fbrowser.ui.auth.UserSignInHandler.signIn(..))")
    fun onSignIn(joinPoint: JoinPoint) {
        // signIn's first argument must be a User, or this cast throws after sign-in has run.
        val user = joinPoint.args[0] as User
        MobclickAgent.onProfileSignIn(user.id.toString())
    }

    @After("execution(* com.misaren.fbrowser.ui.auth.UserSignInHandler.signOut())")
    fun onSignOut(joinPoint: JoinPoint) {
        MobclickAgent.onProfileSignOff()
    }

    @After("execution(* com.misaren.fbrowser.view.MenuSheetLayout.click(..))")
    fun onMenuSheetClick(joinPoint: JoinPoint) {
        if (!NetworkUtils.isConnected()) {
            return
        }
        // click's second argument is taken as the MenuOption whose eventId is reported.
        val menuOption = joinPoint.args[1] as MenuOption
        LogHelper.e("Aspect", menuOption.eventId)
        MobclickAgent.onEvent(ContextHolder.context, menuOption.eventId)
    }

    @Pointcut("execution(@com.misaren.fbrowser.aspect.OnEventReport * *(..))")
    fun methodOnEventReportPointCut() {
    }

    @After("methodOnEventReportPointCut()")
    fun onEventReport(joinPoint: JoinPoint) {
        if (!NetworkUtils.isConnected()) {
            return
        }
        val methodSignature = joinPoint.signature as MethodSignature
        val annotation = methodSignature.method.getAnnotation(OnEventReport::class.java)
        // A null annotation or id means no event is sent.
        val id = annotation?.id
        if (id != null) {
            LogHelper.e("Aspect", id)
            MobclickAgent.onEvent(ContextHolder.context, id)
        }
    }
}
