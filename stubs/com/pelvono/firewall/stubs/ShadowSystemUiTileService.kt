package com.pelvono.firewall.stubs

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

/**
 * Stand-in for System UI's side of a quick-settings tile. From API 34 a tile opens an activity by
 * handing System UI a PendingIntent through startActivityAndCollapse; System UI collapses the shade
 * and starts it. Robolectric shadows only the Intent overload, and the real method needs System
 * UI's binder. Here the PendingIntent is sent, so the activity it starts is recorded as any other.
 */
@Implements(TileService::class)
class ShadowSystemUiTileService : ShadowTileService() {
    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
