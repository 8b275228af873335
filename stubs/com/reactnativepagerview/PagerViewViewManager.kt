// Stand-in for the pager view manager member that kind 3 calls: attaches an adapter holder to a host.
package com.reactnativepagerview

import adapter.PagerAdapterHolder
import pager.PagerHost

class PagerViewViewManager {
    val adapters = HashMap<PagerHost, PagerAdapterHolder>()

    companion object {
        @JvmStatic
        fun a(host: PagerHost, manager: PagerViewViewManager, adapterHolder: PagerAdapterHolder) {
            manager.adapters[host] = adapterHolder
        }
    }
}
