/*
 * An empty class whose instances serve as keys for a pager manager's adapters.
 */
package pager

class PagerHost
