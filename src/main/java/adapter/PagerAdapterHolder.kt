/*
 * An empty class whose instances serve as pager adapter objects, matched by identity.
 */
package adapter

class PagerAdapterHolder
