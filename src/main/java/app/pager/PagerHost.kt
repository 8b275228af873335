package pager

class PagerHost
