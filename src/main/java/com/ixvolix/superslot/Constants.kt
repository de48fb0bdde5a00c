/*
 * Intent extra keys; EXTRA_DEEPLINK_URL carries the deep-link URL from DeepLinkActivity through
 * the splash screen to MainActivity.
 */
package com.ixvolix.superslot

object Constants {

    const val EXTRA_LANG = "lang"
    const val EXTRA_ALERT_UPDATE = "alert_update"
    const val EXTRA_DISPLAY = "display"

    const val EXTRA_USER_ID = "userId"
    const val EXTRA_DEEPLINK_URL = "deep_link_url"
    const val EXTRA_URL = "url"
}
