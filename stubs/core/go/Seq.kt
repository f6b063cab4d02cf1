// Stand-in for gomobile's go.Seq, the bridge into the sing-box core's Go runtime, which ships as Android
// native code and can't run here. It only keeps the context it is given.
package go

import android.content.Context

object Seq {
    @Volatile var appContext: Context? = null

    fun setContext(context: Context) {
        appContext = context
    }
}
