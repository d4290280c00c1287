package app.ralberel.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.staticCompositionLocalOf

/** The activity hosting the app, for calls that need it (sign-in, opening links). */
val LocalActivityHost = staticCompositionLocalOf<ComponentActivity> { error("no activity host") }

/** Walks the context wrappers down to the ComponentActivity, or null if there is none. */
fun Context.findComponentActivity(): ComponentActivity? {
    var context: Context = this
    while (context is ContextWrapper) {
        if (context is ComponentActivity) return context
        context = context.baseContext
    }
    return null
}
