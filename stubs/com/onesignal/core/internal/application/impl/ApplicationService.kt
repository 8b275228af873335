// Stand-in for OneSignal's ApplicationService member that kind 12 calls; the served core has no `b`.
package com.onesignal.core.internal.application.impl

class ApplicationService {
    companion object {
        @JvmStatic
        fun b(service: ApplicationService, runnable: Runnable, applicationService: ApplicationService) {
            runnable.run()
        }
    }
}
