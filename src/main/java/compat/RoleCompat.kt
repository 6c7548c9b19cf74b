/*
 * Queries and requests the wallet role by its string name.
 */
package compat

import android.app.role.RoleManager
import android.content.Intent
import androidx.annotation.RequiresApi

/** The wallet role (API 34 names it) on a RoleManager. */
@RequiresApi(29)
object RoleCompat {
    /**
     * A literal, so the role can be used from API 29 on.
     */
    private const val ROLE_WALLET = "android.app.role.WALLET"

    fun isAvailable(manager: RoleManager): Boolean = manager.isRoleAvailable(ROLE_WALLET)

    fun isHeld(manager: RoleManager): Boolean = manager.isRoleHeld(ROLE_WALLET)

    /**
     * The intent must be started for a result to show the role dialog.
     */
    fun requestIntent(manager: RoleManager): Intent = manager.createRequestRoleIntent(ROLE_WALLET)
}
